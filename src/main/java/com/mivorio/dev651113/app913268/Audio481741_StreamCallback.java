/*
 * Binds a StatusPage callback to one activity and one item; its only effects on the activity are
 * the showTrackInfo call and, for some error codes, the lastBadHtml field.
 */
package com.mivorio.dev651113.app913268;

/**
 * Stream status callback for one item; a status is forwarded to the activity together with that
 * item.
 */
final class Audio481741_StreamCallback implements StatusPage.Callback {
        final Audio481741 audio;
        final AudioItem item;

        Audio481741_StreamCallback(Audio481741 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(StreamStatus result) {
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Error codes -1 and -3 both record the url; any other code is ignored.
            switch (code) {
                // Case -1 falls through into the -3 block; with no default branch, other codes
                // keep whatever lastBadHtml held before.
                case -1:
                case -3: {
                    this.audio.lastBadHtml = url;
                }
            }
        }
    }
