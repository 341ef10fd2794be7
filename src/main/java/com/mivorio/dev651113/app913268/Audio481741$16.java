package com.mivorio.dev651113.app913268;

/**
 * Playlist file callback for one item; a ready playlist is forwarded to the activity together with
 * that item.
 */
final class Audio481741$16 implements FileResolver.Callback {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741$16(Audio481741 audio, AudioItem audioItem) {
            super();
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(FileResult result) {
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String filename, int error) {
            // Error codes -1 and -3 both record the failed filename; any other code is ignored.
            switch (error) {
                case -1: {
                    this.audio.lastBadHtml = filename;
                    break;
                }
                case -3: {
                    this.audio.lastBadHtml = filename;
                }
            }
        }
    }
