package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Test
    public void startExpandsTheBundledPlaylistIntoTheList() {
        AppHost host = new AppHost();
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Harbour Bells", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).title);
        assertEquals(PlaylistStatus.SAVED, Audio481743_PlaylistManager.getStatus(screen));
    }
}
