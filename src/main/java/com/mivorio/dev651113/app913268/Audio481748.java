/*
 * Adapts the Audio481743 screen. The factory hooks return new StreamCallback, TrackInfoCallback,
 * TrackInfoFallback and TrackInfoFailure objects bound to this activity, and the playlist hooks
 * forward to static methods of Audio481748_PlaylistManager, whose getSharedPlaylist and
 * setSharedPlaylist hold the playlist outside the activity.
 */
package com.mivorio.dev651113.app913268;

import android.content.Intent;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments and runs its own
 * playlist manager.
 */
public class Audio481748 extends Audio481743 {

    /**
     * Each call creates a new callback holding the given item, so a result stays tied to the item
     * it was requested for.
     */
    @Override
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new StreamCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio481748_PlaylistManager.class;
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio481748_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFileName() {
        return "Audio481748_playlist.json";
    }

    /**
     * Takes the name from getPlaylistFileName(), which keeps the load intent and that method in
     * step.
     */
    @Override
    Intent createPlaylistLoadIntent() {
        return Audio481748_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * The status call and the expanding, loading and saving checks all pass this activity to the
     * manager.
     */
    @Override
    PlaylistStatus getPlaylistStatus() {
        return Audio481748_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio481748_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio481748_PlaylistManager.setSharedPlaylist(list);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio481748_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio481748_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio481748_PlaylistManager.isSavingOrExpanding(this);
    }
}
