package com.mivorio.dev651113.app913268;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments.
 */
public class Audio481762 extends Audio481743 {

    @Override
    FileResolver.Callback createStreamCallback(AudioItem item) {
        return new Audio481762$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481762$17(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481762$18(this, item);
    }

    @Override
    Runnable createFailure() {
        return new Audio481762$19(this);
    }
}
