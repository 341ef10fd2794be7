/*
 * Saves one registered cache map to disk as a foreground IntentService. Each intent is handled on
 * the worker thread: the map is looked up by file name, written to a temporary file, and renamed
 * over the target. The result goes out as a local broadcast carrying FILENAME. writeFile and
 * buildNotification are static so AudioCacheUpdater can reuse them.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the private
 * file of that name and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev651113.app913268.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.ERROR";
    /** R.id.audio_download_notification is AudioCacheService's, so this one differs. */
    static final int NOTIFICATION_ID = 0x0ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // startForeground runs for every start command, and the foreground state ends when each
        // intent finishes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // ERROR is the default, so a name with no registered map is reported as a failure.
            String action = BROADCAST_ERROR;
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap != null) {
                try {
                    writeFile(this, filename, cacheMap);
                    action = BROADCAST_SAVED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } finally {
            // In a finally block so the notification goes away even if the lookup or the broadcast
            // throws.
            stopForeground(true);
        }
    }

    /**
     * The small notification shown while the cache services run in the foreground, on
     * AudioCacheService's "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // The channel itself is not created here; AudioCacheService creates it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes cacheMap to the private file filename: first to a temporary file, then renamed over
     * it, so a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        File target = context.getFileStreamPath(filename);
        // The temporary file goes in the same files directory as the target, so renameTo moves it
        // within one directory; createTempFile adds a unique suffix to the "filename.part" prefix.
        File temp = File.createTempFile(filename + ".part", null, context.getFilesDir());
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                cacheMap.writeJson(out);
            }
            // renameTo reports failure by returning false, not by throwing, so the check turns
            // that into an IOException.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp.getPath() + " to " + target.getPath());
            }
        } finally {
            // Nothing is left to delete after a successful rename.
            temp.delete();
        }
    }
}
