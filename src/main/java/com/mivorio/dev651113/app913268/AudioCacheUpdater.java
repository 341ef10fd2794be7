/*
 * Handles SET_DOWNLOADED on the IntentService worker thread while running in the foreground. It
 * updates the track's record in whichever map belongs to the named cache file, then writes that
 * file straight away through AudioCacheSaver.writeFile. A registered map is changed in place, so
 * its listeners see the change too.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered for
 * that file, else the file read from disk, else a new map. Saves the file and broadcasts SAVED
 * with all of its intent's extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev651113.app913268.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev651113.app913268.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev651113.app913268.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev651113.app913268.extra.PATH";
    static final String BROADCAST_SAVED = "com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.ERROR";
    /** Differs from AudioCacheService's and AudioCacheSaver's notification ids. */
    static final int NOTIFICATION_ID = 0x0ac6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Other actions are ignored, but the finally block still ends the foreground state.
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                return;
            }
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            Intent result;
            try {
                // The registered map comes first, so a file that is open in memory is not
                // overwritten with an older copy from disk.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        // Errors other than a missing file propagate to the IOException handler
                        // and produce ERROR.
                        cacheMap = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a new map, so the first download recorded for a
                        // file creates it.
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                cacheMap.setCached(key, true);
                // Only the file name is stored; for example, a path ending in
                // "AudioCache/1a2b_song.mp3" keeps "1a2b_song.mp3", and getPath adds the cache
                // directory back.
                cacheMap.setFileName(key, new File(path).getName());
                // The status is set last, so a status listener sees cached and path already filled
                // in.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, cacheMap);
                result = new Intent(BROADCAST_SAVED);
                // Copying all extras returns the filename, key and path to the receivers.
                result.putExtras(intent.getExtras());
            } catch (IOException e) {
                e.printStackTrace();
                result = new Intent(BROADCAST_ERROR);
                // ERROR carries only the key, not the file name.
                result.putExtra(EXTRA_KEY, key);
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } finally {
            stopForeground(true);
        }
    }
}
