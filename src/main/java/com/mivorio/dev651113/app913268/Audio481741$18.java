package com.mivorio.dev651113.app913268;

/**
 * Shows the info dialog with only the item's title and description; every other field is blanked.
 */
final class Audio481741$18 implements Runnable {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741$18(Audio481741 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            // Unlike the track info callback, this calls prepareTrackInfoDialog() before the info
            // fields are set.
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
