/*
 * Reuses the Audio481743 screen and swaps in its own parts. The four factory hooks return new
 * Audio481741_ helpers bound to this activity, and every playlist hook forwards to a static method
 * of Audio481741_PlaylistManager, so the current playlist is read and written there rather than in
 * an activity field.
 */
package com.mivorio.dev651113.app913268;

import android.content.Intent;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments and runs its own
 * playlist manager.
 */
public class Audio481741 extends Audio481743 {

    /**
     * Each call builds a new helper holding the item it was made for, so two lookups never share
     * one callback.
     */
    @Override
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new Audio481741_StreamCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481741_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481741_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481741_TrackInfoFailure(this);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio481741_PlaylistManager.class;
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio481741_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFileName() {
        return "Audio481741_playlist.json";
    }

    /**
     * Uses getPlaylistFileName() rather than the literal, so the load intent always names the file
     * returned above.
     */
    @Override
    Intent createPlaylistLoadIntent() {
        return Audio481741_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * The status and the three is...() checks each pass this activity to the manager.
     */
    @Override
    PlaylistStatus getPlaylistStatus() {
        return Audio481741_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio481741_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio481741_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio481741_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio481741_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio481741_PlaylistManager.isSavingOrExpanding(this);
    }
}
