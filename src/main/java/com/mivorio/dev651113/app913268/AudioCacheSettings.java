/*
 * Global cache switches read by the cache code; the fields are static and not final, so code can
 * change them at run time.
 */
package com.mivorio.dev651113.app913268;

/**
 * Cache settings. The app has no settings screen, so both are on.
 */
public class AudioCacheSettings {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
