package com.mivorio.dev651113.app913268;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Audio481741$19 implements Runnable {
        final Audio481741 audio;

        Audio481741$19(Audio481741 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
