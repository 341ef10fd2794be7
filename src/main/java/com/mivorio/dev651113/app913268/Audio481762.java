/*
 * Specialises the Audio481743 screen through its hooks. The factories return new Audio481762_
 * helpers bound to this activity and an item, and every playlist hook forwards to a static method
 * of Audio481762_PlaylistManager, so the current playlist is kept by that class's static
 * accessors, not by the activity.
 */
package com.mivorio.dev651113.app913268;

import android.content.Intent;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments and runs its own
 * playlist manager.
 */
public class Audio481762 extends Audio481743 {

    /**
     * Built anew on every call, so each lookup reports through a callback holding its own item.
     */
    @Override
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new Audio481762_StreamCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481762_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481762_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481762_TrackInfoFailure(this);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio481762_PlaylistManager.class;
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audio481762_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFileName() {
        return "Audio481762_playlist.json";
    }

    /**
     * Goes through getPlaylistFileName() instead of the literal, so the intent names the file
     * returned above.
     */
    @Override
    Intent createPlaylistLoadIntent() {
        return Audio481762_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * The manager answers the status and the three state checks for this activity.
     */
    @Override
    PlaylistStatus getPlaylistStatus() {
        return Audio481762_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio481762_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio481762_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    boolean isPlaylistExpanding() {
        return Audio481762_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding() {
        return Audio481762_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding() {
        return Audio481762_PlaylistManager.isSavingOrExpanding(this);
    }
}
