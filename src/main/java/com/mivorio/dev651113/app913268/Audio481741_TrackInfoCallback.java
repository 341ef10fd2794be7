/*
 * Turns a finished track info lookup into the info dialog. It closes DIALOG_GETTING_TRACK_INFO,
 * resets and refills the activity's trackInfo fields from the item and the optional TrackInfo,
 * refreshes the views, and then prepares and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev651113.app913268;

/**
 * Shows the track info dialog for one item once its lookup finishes, after removing dialog 3.
 */
final class Audio481741_TrackInfoCallback implements InfoCallback {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741_TrackInfoCallback(Audio481741 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
            // Runs before the assignments, so every field set below overrides what
            // resetTrackInfo() left there.
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null result blanks artist, album and year. The shoutcast field is always blank, and
            // title and description always come from the item.
            if (trackInfo != null) {
                // Values are copied unchanged, with no trimming or null checks.
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // Views are refreshed from the new values before prepareTrackInfoDialog() runs.
            this.audio.updateTrackInfoViews();
            // The flag and the info fields are set before the track info dialog is shown.
            this.audio.showingTrackInfo = true;
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(Audio481743.DIALOG_TRACK_INFO);
        }
    }
