package com.mivorio.dev651113.app913268;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tag of an asset. The callback gets the tag, or null when there is none; a read
 * error runs the failure instead.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;
    private final Runnable failure;
    private boolean failed;

    AssetInfoTask(InfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (failed) {
            failure.run();
        } else {
            callback.onTrackInfo(info);
        }
    }
}
