/*
 * Runs on the IntentService worker thread, one intent at a time. It parses a cache file into a
 * fresh AudioCacheMap, registers that map under the file's name in AudioCacheService, and reports
 * the outcome with a local broadcast. It does not use MERGE_AND_DELETE itself; it only passes the
 * flag back so the receiver can decide whether to merge the loaded map and delete the file.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Every broadcast
 * carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev651113.app913268.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev651113.app913268.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing flag reads as false, so a plain load is neither merged nor deleted.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        try {
            // The map is registered only if reading and parsing both succeed, so a failed load
            // never replaces an existing registration.
            AudioCacheService.putCacheMap(filename, readFile(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the private file filename into a new map (no listeners).
     *
     * @throws FileNotFoundException when the file does not exist
     * @throws IOException           when it cannot be read or parsed
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The map has no delete listener; whoever takes it from the registry attaches listeners.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // readJson leaves the stream open, so try-with-resources closes it here, on failure too.
        try (InputStream in = context.openFileInput(filename)) {
            cacheMap.readJson(in);
        }
        return cacheMap;
    }
}
