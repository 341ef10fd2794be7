package com.mivorio.dev651113.app913268;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments.
 */
public class Audio481770 extends Audio481743 {

    @Override
    FileResolver.Callback createStreamCallback(AudioItem item) {
        return new Audio481770$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481770$17(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481770$18(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481770$19(this);
    }
}
