/*
 * Callback that reports a cache record's new state under its key.
 */
package com.mivorio.dev651113.app913268;

/**
 * Told when the state of a cache record changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
