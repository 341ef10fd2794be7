/*
 * Built by createAssetFallback() in Audio481741, it fills the trackInfo fields from the AudioItem
 * alone, refreshes the views, sets showingTrackInfo and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev651113.app913268;

/**
 * Shows the info dialog with only the item's title and description; every other field is blanked.
 */
final class Audio481741_TrackInfoFallback implements Runnable {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741_TrackInfoFallback(Audio481741 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
            this.audio.resetTrackInfo();
            // Unlike the track info callback, this calls prepareTrackInfoDialog() before the info
            // fields are set.
            this.audio.prepareTrackInfoDialog();
            // prepareTrackInfoDialog() therefore saw the fields as resetTrackInfo() left them, not
            // the title and description assigned from here on.
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            // As in the callback, the flag is set after the views update and before showDialog.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(Audio481743.DIALOG_TRACK_INFO);
        }
    }
