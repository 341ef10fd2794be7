/*
 * Runs the Audio481743 playlist screen, and the subclasses that share its code, on an AppHost. The
 * first start expands the bundled track arrays into the RecyclerView and saves them; a later start
 * loads the saved file and keeps the scroll position. Refresh shows progress, the shuffle and
 * repeat controls step the service's modes, and each screen runs its own manager and notification.
 * start builds the activity through setup and settles the host, so manager work has finished
 * before any assertion; catchManagerBroadcasts records the broadcast names sent by that screen's
 * manager.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The Audio481743 manager's action prefix plus "broadcast."; stripping it leaves names such as
     * PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.";

    @Test
    public void startExpandsTheBundledPlaylistIntoTheList() {
        AppHost host = new AppHost();
        // With no saved file, this first start expands five rows and ends with the status SAVED.
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class).setup().get();
        host.settle();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Harbour Bells", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).title);
        assertEquals(PlaylistStatus.SAVED, Audio481743_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aLaterStartLoadsTheSavedListAndKeepsTheFirstVisibleRow() {
        AppHost host = new AppHost();
        List<String> broadcasts = catchManagerBroadcasts(host);
        ActivityController<Audio481743> first = start(host);
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // Scrolling toward the last row makes the first fully visible row greater than 0, so
        // restoring it is distinguishable from a reset to the top.
        list.scrollToPosition(4);
        host.settle();
        int firstVisible = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(firstVisible > 0);
        first.pause().stop().destroy();
        host.settle();

        // Drops the first start's broadcasts, so only the second start's are checked: a load and
        // no expand.
        broadcasts.clear();
        Audio481743 screen = start(host).get();
        list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(firstVisible, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshShowsProgressWhileTheListIsExpandedAgain() {
        AppHost host = new AppHost();
        List<String> broadcasts = catchManagerBroadcasts(host);
        Audio481743 screen = start(host).get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();

        assertTrue(screen.onOptionsItemSelected(refresh));
        // Checked before settle: the refresh item's action view stays expanded while the expand is
        // pending and collapses once the host has settled.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void indicatorsStepThroughTheModesWithToastsAndTheServiceFollowsThem() {
        AppHost host = new AppHost();
        Audio481743 screen = start(host).get();
        AudioService service = host.service(AudioService.class);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Tint of a control that is off, read before any click, used to tell on from off.
        int inactive = color(shuffle);

        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, color(shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, color(shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // Repeat cycles through three states, off, one track, all tracks, and back to off. Each
        // state has its own toast; the drawable changes between one and all, and the tint returns
        // to inactive only at off.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(inactive, color(repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, color(repeat));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void withRepeatOneTheServicePlaysTheEndedTrackAgain() {
        AppHost host = new AppHost();
        Audio481743 screen = start(host).get();
        AudioService service = host.service(AudioService.class);
        // A single click sets repeat to one track; tapping row 1 then starts that row's track.
        screen.findViewById(R.id.indicator_repeat).performClick();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertTrue(service.isPlaying());

        // Advancing the main looper by a track's length plus one second ends the track. Under
        // repeat one, the same row plays again from near its start, under half a track in.
        shadowOf(Looper.getMainLooper()).idleFor(AppHost.TRACK_MILLIS + 1000, TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals("Evening Rain", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < AppHost.TRACK_MILLIS / 2);
    }

    @Test
    public void menuModesAreShownAgainAndAppliedToTheServiceOnTheNextStart() {
        AppHost host = new AppHost();
        ActivityController<Audio481743> first = start(host);
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // Kept so the next start can be shown to give the service a different Playlist object,
        // with the modes that came back from the saved file.
        Playlist before = host.service(AudioService.class).getPlaylist();
        first.pause().stop().destroy();
        host.settle();

        Audio481743 screen = start(host).get();
        Playlist servicePlaylist = host.service(AudioService.class).getPlaylist();
        assertNotSame(before, servicePlaylist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, servicePlaylist.repeatMode);

        // The play button's tint serves as the active color, which both indicators must show after
        // the restart.
        int active = color(screen.findViewById(R.id.play));
        assertEquals(active, color(screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(active, color(screen.findViewById(R.id.indicator_repeat)));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the menu's checked items reflect the restored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void eachScreenRunsItsOwnManagerAndItsNotificationReopensIt() {
        AppHost host = new AppHost();
        // Each screen keeps its status in a preference file named after its class, and saves to
        // "<name>_playlist.json". Tapping a row starts playback, and the foreground notification's
        // content intent must reopen that same class. Each screen is destroyed and the host
        // settled before the next one starts.
        for (Class<? extends Audio481743> type : Arrays.asList(Audio481743.class, Audio481741.class,
                Audio481744.class, Audio481745.class, Audio481748.class, Audio481762.class, Audio481770.class)) {
            String name = type.getSimpleName();
            ActivityController<? extends Audio481743> controller = Robolectric.buildActivity(type).setup();
            host.settle();
            assertEquals(name, PlaylistStatus.SAVED.name(), host.app.getSharedPreferences(
                    "com.mivorio.dev651113.app913268." + name + ".PlaylistManager", Context.MODE_PRIVATE)
                    .getString("STATUS", null));
            assertTrue(name, new File(host.app.getFilesDir(), name + "_playlist.json").exists());

            RecyclerView list = controller.get().findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            host.settle();
            Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
            assertEquals(name, type.getName(), shadowOf(notification.contentIntent).getSavedIntent()
                    .getComponent().getClassName());
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    private static ActivityController<Audio481743> start(AppHost host) {
        ActivityController<Audio481743> controller = Robolectric.buildActivity(Audio481743.class).setup();
        host.settle();
        return controller;
    }

    /**
     * The last part of the action of each broadcast the screen's playlist manager sends.
     */
    private static List<String> catchManagerBroadcasts(AppHost host) {
        List<String> names = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // Matches the category set on the manager's broadcasts, which IntentFilter matching
        // requires.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        return names;
    }

    private static int color(ImageButton button) {
        // Reads the tint the screen sets on a button; the cast expects that filter to be a
        // PorterDuffColorFilter.
        return ((PorterDuffColorFilter) button.getColorFilter()).getColor();
    }
}
