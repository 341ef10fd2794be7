package com.mivorio.dev651113.app913268;

/**
 * A playlist screen like Audio481743 that makes its own track info fragments.
 */
public class Audio481748 extends Audio481743 {

    @Override
    FileResolver.Callback createStreamCallback(AudioItem item) {
        return new FileLoadCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createAssetFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createFailure() {
        return new TrackInfoFailure(this);
    }
}
