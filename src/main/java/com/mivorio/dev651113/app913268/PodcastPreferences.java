/*
 * Holds the one player setting, read from a private preferences file under the key PLAYER_TYPE.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored PLAYER_TYPE name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev651113.app913268.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
