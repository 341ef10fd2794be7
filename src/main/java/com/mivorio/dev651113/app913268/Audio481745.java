/*
 * Plugs its own parts into the Audio481743 screen. The factory hooks return new Audio481745_
 * helpers holding this activity and the given item, and the playlist hooks delegate to static
 * methods of Audio481745_PlaylistManager, whose static accessors keep the current playlist outside
 * the activity.
 */
package com.mivorio.dev651113.app913268;

import android.content.Intent;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments and runs its own
 * playlist manager.
 */
public class Audio481745 extends Audio481743 {

    /**
     * A new callback per call, so each status lookup reports for its own item.
     */
    @Override
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new Audio481745_StreamCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481745_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481745_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481745_TrackInfoFailure(this);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio481745_PlaylistManager.class;
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio481745_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFileName() {
        return "Audio481745_playlist.json";
    }

    /**
     * Built from getPlaylistFileName(), so the intent loads the same file that method names.
     */
    @Override
    Intent createPlaylistLoadIntent() {
        return Audio481745_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * The manager answers the status and the expanding, loading and saving checks for this
     * activity.
     */
    @Override
    PlaylistStatus getPlaylistStatus() {
        return Audio481745_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio481745_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio481745_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio481745_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio481745_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio481745_PlaylistManager.isSavingOrExpanding(this);
    }
}
