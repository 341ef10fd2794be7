/*
 * Adapts the Audio481743 screen with its own parts. Each factory hook returns a new Audio481744_
 * helper tied to this activity and the given item, and each playlist hook calls a static method of
 * Audio481744_PlaylistManager, which also holds the current playlist through its static getter and
 * setter.
 */
package com.mivorio.dev651113.app913268;

import android.content.Intent;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments and runs its own
 * playlist manager.
 */
public class Audio481744 extends Audio481743 {

    @Override
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new Audio481744_StreamCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481744_TrackInfoCallback(this, item);
    }

    /**
     * Like the other factories, this builds a new object per call, so each lookup's fallback
     * carries its own item.
     */
    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481744_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481744_TrackInfoFailure(this);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio481744_PlaylistManager.class;
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio481744_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFileName() {
        return "Audio481744_playlist.json";
    }

    /**
     * Reads the name through getPlaylistFileName(), so the load intent and that method cannot
     * disagree.
     */
    @Override
    Intent createPlaylistLoadIntent() {
        return Audio481744_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * The manager answers the status and the expanding, loading and saving checks from this
     * activity.
     */
    @Override
    PlaylistStatus getPlaylistStatus() {
        return Audio481744_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio481744_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio481744_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio481744_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio481744_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio481744_PlaylistManager.isSavingOrExpanding(this);
    }
}
