package com.mivorio.dev651113.app913268;

/**
 * Shows the track info dialog for one item once its lookup finishes, after removing dialog 3.
 */
final class Audio481741$17 implements InfoCallback {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741$17(Audio481741 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);
            Audio481741.access$5300(this.audio);
            this.audio.infoTitle = this.item.title;
            // A null result blanks artist, album and year. Genre is always blank, and title and
            // description always come from the item.
            if (trackInfo != null) {
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
                this.audio.infoYear = trackInfo.year;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoYear = "";
            }
            this.audio.infoGenre = "";
            this.audio.infoDescription = this.item.description;
            Audio481741.access$5100(this.audio);
            // The flag and the info fields are set before showDialog(2) is called.
            this.audio.infoDialogShown = true;
            Audio481741.access$5500(this.audio);
            this.audio.showDialog(2);
        }
    }
