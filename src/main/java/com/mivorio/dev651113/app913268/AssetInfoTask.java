/*
 * Opens the first descriptor's stream, passes it to TrackInfo.read and closes it; the inherited
 * failed flag tells a read error apart from a plain null tag.
 */
package com.mivorio.dev651113.app913268;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tag of an asset. The callback gets the tag, or null when there is none; a read
 * error runs the failure instead.
 */
final class AssetInfoTask extends InfoTask.TagLookup<AssetFileDescriptor> {

    AssetInfoTask(InfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only descriptors[0] is read.
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            // Also reached when close() throws after a successful read, so that tag is dropped and
            // failed is set.
            failed = true;
            return null;
        }
    }
}
