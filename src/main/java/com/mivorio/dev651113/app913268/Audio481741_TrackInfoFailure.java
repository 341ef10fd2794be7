/*
 * Leaves the trackInfo fields and showingTrackInfo as they were, so unlike the callback and the
 * fallback it never opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Audio481741_TrackInfoFailure implements Runnable {
        final Audio481741 audio;

        Audio481741_TrackInfoFailure(Audio481741 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
            // The activity itself is the toast's Context.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
