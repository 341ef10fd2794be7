/*
 * Both methods return without doing anything.
 */
package com.mivorio.dev651113.app913268;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the ad
 * layout empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
