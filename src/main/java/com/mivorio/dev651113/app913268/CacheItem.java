/*
 * Mutable cache record for one track: other code reads and writes its public fields directly, and
 * the copy constructor gives a snapshot that later changes to the source do not touch.
 */
package com.mivorio.dev651113.app913268;

/**
 * Cache record of one track, keyed by its uri.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String key;
    public boolean cached;
    /** File name inside the cache folder, or empty when none. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Download progress in percent. */
    public int progress;
    /** Playback position in ms. */
    public int position;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Every field is a String, an enum or a primitive, so the field-by-field copy shares nothing
     * that can change.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        cached = other.cached;
        path = other.path;
        state = other.state;
        progress = other.progress;
        position = other.position;
    }

    /**
     * A record with no key, standing in for a missing one.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
