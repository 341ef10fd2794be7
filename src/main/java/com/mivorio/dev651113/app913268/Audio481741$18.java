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
            Audio481741.access$5300(this.audio);
            // Unlike the track info callback, this calls access$5500 before the info fields are
            // set.
            Audio481741.access$5500(this.audio);
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
            this.audio.infoGenre = "";
            this.audio.infoDescription = this.item.description;
            Audio481741.access$5100(this.audio);
            this.audio.infoDialogShown = true;
            this.audio.showDialog(2);
        }
    }
