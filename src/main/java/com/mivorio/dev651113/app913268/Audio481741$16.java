package com.mivorio.dev651113.app913268;

/**
 * Playlist file callback for one item; a ready playlist is forwarded to the activity together with
 * that item.
 */
final class Audio481741$16 implements FileListener.Callback {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741$16(Audio481741 audio, AudioItem audioItem) {
            super();
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onPlaylistReady(FileResult result) {
            Audio481741.access$3300(this.audio, this.item, result);
        }

        @Override
        public final void onPlaylistError(String filename, int error) {
            // Error codes -1 and -3 both record the failed filename; any other code is ignored.
            switch (error) {
                case -1: {
                    this.audio.failedPlaylistFilename = filename;
                    break;
                }
                case -3: {
                    this.audio.failedPlaylistFilename = filename;
                }
            }
        }
    }
