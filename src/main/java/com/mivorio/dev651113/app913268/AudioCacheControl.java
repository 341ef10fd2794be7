/*
 * Lets a client that has bound AudioCacheService read and change per-file cache records by uri. It
 * can also switch which cache file is current, fold another file into it, and ask for cached files
 * to be deleted.
 */
package com.mivorio.dev651113.app913268;

/**
 * What AudioCacheService offers its bound clients for reading and changing cache records.
 */
public interface AudioCacheControl {
    void setStatus(String file, CacheItem.CacheState status);

    void setProgress(String file, int progress);

    void setCached(String file, boolean isCached);

    CacheItem getItem(String file);

    boolean hasFile(String file);

    boolean isInCache(String file);

    /**
     * Which of these three the player uses to decide whether a file exists is up to the caller;
     * AudioService uses isInCache and then getCachePath.
     */
    String getCachePath(String file);

    /**
     * Folds the named cache file into the current map once, then deletes it.
     */
    void loadIfNotFound(String filename);

    void setCurrentFile(String filename);

    /**
     * Returns true when the delete was accepted; the outcome is broadcast later.
     */
    boolean deleteCachedFile(String key);
}
