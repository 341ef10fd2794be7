/*
 * Keeps one in-memory AudioCacheMap of downloaded audio tracks for the current cache file, and
 * hands the slow work to other services through intents: a loader, a saver, a file downloader and
 * an updater. Those services answer with local broadcasts. Four inner receivers, registered in
 * onCreate, turn the answers into map updates, into the loadingFile, savingFile and nextFile
 * bookkeeping, and into the service's own AudioCache broadcasts. Started downloads are counted in
 * activeDownloads and tracked in pendingDownloads; the service stays in the foreground while any
 * run, and when the count falls to zero it saves the map if lastChangeTime is newer than
 * lastSaveTime. Requests arrive either as onStartCommand actions or as AudioCacheControl calls on
 * the bound instance.
 */
package com.mivorio.dev651113.app913268;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields and receivers are used from the main thread, because local broadcasts, service
 * callbacks and the AsyncTask callbacks are all delivered there, so the plain counters and fields
 * need no locking.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * Set in onCreate; every broadcast helper below sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose save is in flight, or empty when none. Saver replies are acted
     * on only when their filename matches this field, and startSaver refuses a second save of the
     * same name while one is running.
     */
    private String savingFile;
    /**
     * Name of the cache file whose normal load is in flight, or empty. Loader CANCELLED,
     * FILE_NOT_FOUND and ERROR replies are reported only when they match it, and loadFile will not
     * start a second load of the same name.
     */
    private String loadingFile;
    /**
     * Name of the file that cacheMap belongs to; empty until setCurrentFile is first called. It is
     * sent to the downloader as AUDIO_CACHE_FILENAME, and the downloader receiver compares replies
     * against it.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save has ended, whatever its outcome. It is cleared when the
     * load is started, so it is loaded at most once.
     */
    private String nextFile = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasChanges: a change
     * at 5000 after a save reported at 4000 means unsaved work.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads not yet finished, cancelled or failed. The foreground
     * notification stays while it is above zero, and it is clamped back to zero whenever a
     * decrement takes it to zero or below.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads this service is waiting on. The set is created lazily by addPending and
     * dropped to null by removePending once empty, so a null set simply means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra listener, told of each item status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private StatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it is shared by every instance and outlives any one of them. It maps a cache file
     * name to its map, and is created on first put. ConcurrentHashMap rejects null keys and
     * values, which is why both helpers guard against them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry, so callers drop a file's map by passing null. A null or empty
     * filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null)
            return;
        if(cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }
    /**
     * Returns null for an empty name, before the first put, or when no map is registered under the
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Writes the current map to currentFile only when there are unsaved changes. It is called when
     * the last active download ends and from onDestroy.
     */
    private void saveIfChanged()
    {
        if(hasChanges())
        {
            saveFile(currentFile);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a merge load of this file is
     * done or found nothing, under the key notfound_ plus the file name. loadIfNotFound reads the
     * flag and skips such files from then on. apply writes in the background and does not report
     * failure.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Publishes the map in the static table before starting the saver, because the intent carries
     * only the filename. startForegroundService is used so the saver may start from the background
     * on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMap == null)
            return;
        // Only a repeat of the same name is dropped. A save of another file replaces savingFile,
        // after which replies for the earlier file no longer match and are ignored.
        if(filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename current. If no map is stored for it, a new map is registered and filled
     * later by an asynchronous load. Otherwise listeners are reattached. Either way, if merge is
     * true, the previous map's entries are folded in.
     */
    private void switchTo(String filename, boolean merge)
    {
        // Looks in the static table first, so a map kept from an earlier switch or registered by a
        // load is reused instead of being reloaded.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if(cacheMap == null)
        {
            // The new empty map is registered before loadFile starts, so the LOADED reply finds it
            // and switchTo then reuses it instead of creating another.
            cacheMap = new AudioCacheMap(this.mapListener);
            cacheMap.statusListener = this.itemStatusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            // Listeners are set again because a map taken from the static table may have had them
            // cleared in onDestroy of an earlier instance.
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.itemStatusListener;
        }
        // The identity check avoids merging a map into itself. For example, switching from A to B
        // with merge set copies A's entries into B's map, and A's map object is then no longer
        // cacheMap.
        if(merge && this.cacheMap != null && cacheMap != this.cacheMap)
            cacheMap.merge(this.cacheMap);
        this.currentFile = filename;
        this.cacheMap = cacheMap;
    }

    /**
     * Handles the four loader replies. Loads started by loadIfNotFound carry MERGE_AND_DELETE and
     * take a separate path that never touches loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                if(filename == null || filename.length() <= 0)
                    return;
                // A merge load folds another file's entries into the current map and then removes
                // that file. It is started only by loadIfNotFound.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    boolean merged = false;
                    if(filename == null || filename.length() <= 0)
                        return;
                    // A merge load of the current file is ignored, as is one whose map is not in
                    // the static table when the reply arrives; then nothing is merged and no
                    // LOADED broadcast goes out.
                    if(!filename.equals(currentFile))
                    {
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        if(cacheMap != null)
                        {
                            if(cacheMap != null)
                            {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = itemStatusListener;
                                // The loaded map takes over as cacheMap with the old current map
                                // merged into it, and is registered under currentFile, so
                                // currentFile now names the combined entries.
                                if(cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background and its result is not
                            // used.
                            File file = getFileStreamPath(filename);
                            final String fullPath = file.getAbsolutePath();
                            if(file.exists())
                            {
                                //noinspection unchecked
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    }
                                ).execute(fullPath);
                            }
                            // The flag stops loadIfNotFound from merging this file again. The
                            // entry is removed from the static table because its contents now live
                            // under currentFile.
                            markNotFound(AudioCacheService.this, filename);
                            if(filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            merged = true;
                        }
                    }
                    if(merged)
                    {
                        // Counts as a change, so the next saveIfChanged writes the merged map to
                        // currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                if(filename.equals(loadingFile))
                    loadingFile = "";
                // A normal load is applied only if its file is still current. If the user switched
                // away meanwhile, the reply just clears loadingFile.
                if(filename.equals(currentFile))
                {
                    // Usually the map switchTo registered is already cacheMap, so the identity
                    // check in switchTo skips the merge and only the listeners and currentFile are
                    // set again.
                    switchTo(filename, true);
                    if(filename.equals(nextFile))
                        nextFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                return;
            }
            // Cancels and errors are reported only for the load being tracked, so late replies for
            // an abandoned load stay silent.
            if("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                // For a merge load a missing file is not an error; it is only marked, so it is not
                // asked for again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without marking the file, so a later
                // loadIfNotFound call tries again.
                if(mergeAndDelete)
                    return;
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save report does not
     * count as unsaved.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * All three saver outcomes free savingFile and start any queued nextFile load; only the
     * broadcast they send differs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    // Stamped when the reply arrives, so a change whose time is earlier than this
                    // report, even one made while the save was running, counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each helper below sends a local broadcast with CATEGORY_DEFAULT, so listeners must register
     * filters that carry that category.
     */
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when the failing item or
     * reason is unknown.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds a readable message and the failing key.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the item key in FROM_URI and its local file path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map the service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast, or into an error message formatted with the file path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String file, boolean success)
        {
            if(success)
                broadcastDeleted(key, file);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
        }
    };
    /**
     * Java runs field initializers in textual order, so mapListener above is already set when this
     * map is built; moving this line above it would pass null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastChangeTime, so it ends up saved by saveIfChanged. The state
     * goes out by its enum name in the STATUS extra.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev651113.app913268.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev651113.app913268.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Receives downloader progress. A reply applies to this service if it was started for the
     * current file, or if the current map knows its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.AUDIO_CACHE_FILENAME");
            // False for replies tagged with another file, which happens when currentFile changed
            // after the download began.
            boolean forCurrent = (cacheFile != null && cacheFile.equals(currentFile));
            if("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!forCurrent && !cacheMap.hasItem(key))
                    return;
                String file = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.TO_PATH");
                // The key also becomes pending here, so downloads begun outside download() are
                // settled when their final reply arrives.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                addPending(key);
                broadcastDownloading(key, file);
            }
            if ("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                boolean decrement = false;
                // Marks the item cached and DOWNLOADED, then fires the autoplay intent if one came
                // with the reply. A cancelled PendingIntent is ignored, so playback just does not
                // start.
                if(forCurrent || cacheMap.hasItem(key))
                {
                    String file = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.TO_PATH");
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Tested before removePending, because removing the key first would make
                    // isPending false and skip the decrement.
                    if(forCurrent || isPending(key))
                        decrement = true;
                    removePending(key);
                    broadcastDownloaded(key, file);
                    if(decrement)
                    {
                        // When the last download ends, the counter is clamped to zero, unsaved
                        // changes are written, and stopForeground(true) removes the notification.
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Any reply not tagged with the current file is also handed to AudioCacheUpdater,
                // which gets the target file, key and path, so the file the download was started
                // for records it. This includes replies already applied above because their key is
                // in the current map.
                if(!forCurrent) {
                    String path = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.TO_PATH");
                    // Without a file, key and path the updater has nothing to record, so the reply
                    // is dropped.
                    if(cacheFile == null || cacheFile.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty())
                        return;
                    Intent updater = new Intent("com.mivorio.dev651113.app913268.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(intent != null)
                        updater.putExtras(intent.getExtras());
                    updater.putExtra("com.mivorio.dev651113.app913268.extra.AUDIO_CACHE_FILENAME", cacheFile);
                    updater.putExtra("com.mivorio.dev651113.app913268.extra.KEY", key);
                    updater.putExtra("com.mivorio.dev651113.app913268.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!forCurrent && !cacheMap.hasItem(key))
                    return;
                // Both default to 0 when missing. The int casts keep only the low 32 bits, so byte
                // counts above Integer.MAX_VALUE wrap in the progress bar.
                long progressBytes = intent.getLongExtra("com.mivorio.dev651113.app913268.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev651113.app913268.extra.TOTAL_BYTES", 0);
                String to = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.TO_PATH");
                String description = "";
                if(to != null)
                {
                    // Only show filename in notifications
                    description = to;
                    // Example: "/data/cache/track.mp3" gives "track.mp3". A backslash is searched
                    // only when there is no slash, and a path with neither is shown whole.
                    int pos = description.lastIndexOf('/');
                    if (pos < 0)
                        pos = description.lastIndexOf('\\');
                    if(pos >= 0)
                        description = description.substring(pos + 1);
                }
                Notification notification = buildNotification()
                        .setContentText(description)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground in download(), so the foreground
                // notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if("com.mivorio.dev651113.app913268.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!forCurrent && !cacheMap.hasItem(key))
                    return;
                // The status is set even for a key that is not pending; only the counter is
                // guarded.
                cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                // The downloader reports a cancel twice (when asked, and when the transfer has
                // stopped), so only the first one, with the key still pending, is counted.
                if(isPending(key))
                {
                    removePending(key);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.mivorio.dev651113.app913268.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!forCurrent && !cacheMap.hasItem(key))
                    return;
                cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE");
                // A reply without a message falls back to the generic error; otherwise the message
                // and key are forwarded under the service's own ERROR action.
                if(errorMessage == null || errorMessage.length() <= 0)
                    broadcastError();
                else
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.mivorio.dev651113.app913268.extra.FILE", key);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                // Unlike the cancel branch, a reply for the current file decrements even when the
                // key is not pending.
                if(forCurrent || isPending(key))
                {
                    removePending(key);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the AudioCacheUpdater runs started by the downloader receiver, and
     * settles their pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key;
            String action = intent.getAction();
            if("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                String file = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", false);
                // Autoplay fires whenever asked for, pending or not; a cancelled PendingIntent is
                // ignored.
                if(autoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY_INTENT");
                    if(pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only a pending key also lowers the
                // counter and may end the foreground state.
                if(isPending(key))
                {
                    removePending(key);
                    broadcastDownloaded(key, file);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, file);
                return;
            }
            if ("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                if(isPending(key))
                {
                    removePending(key);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                if(isPending(key))
                {
                    removePending(key);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding clients get a LocalBinder holding this instance, and reach the AudioCacheControl
        // methods through it.
        return new LocalBinder<>(this);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification Channel for API >= 26
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced by a fresh map, so status and cache changes are never
        // written into that instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = this.itemStatusListener;

        // Each receiver is made and registered only if its field is null, so registration happens
        // once per instance. All filters add CATEGORY_DEFAULT to match the category the senders
        // add.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev651113.app913268.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as empty strings once their receivers are
                // registered, so matches against them never meet null.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late reply changes state during teardown.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cacheMap is nulled: saveFile passes cacheMap, and startSaver does
        // nothing for a null map. startSaver also registers the map in the static table, so the
        // saver can still reach it.
        saveIfChanged();

        // The map may live on in the static table, so its listeners are detached to stop it from
        // calling into the destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    /* (non-Javadoc)
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every action returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it. START and SET_ITEM only make sure the service is running.
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.SAVE_CACHE"))
        {
            // Falls back to currentFile when no name is given. If both are empty, startSaver
            // ignores the empty name and nothing is saved.
            String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
            if(filename == null || filename.length() <= 0)
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the save happens only when hasChanges is true; otherwise it
            // is unconditional.
            if(onlyIfChanged)
            {
                if(hasChanges())
                    saveFile(filename);
                return START_NOT_STICKY;
            }
            saveFile(filename);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FILENAME");
            if(filename == null || filename.length() <= 0)
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            // This does not change currentFile. The LOADED reply is applied only if this name is
            // current by then; otherwise it just clears loadingFile.
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.SET_ITEM"))
        {
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", false);
            // The key, overwrite flag and autoplay data are passed unchanged to download(), which
            // does all the checks.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev651113.app913268.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.FROM_URI");
            deleteCachedFile(key);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }
    /* (non-Javadoc)
     * @see android.app.Service#onTaskRemoved(android.content.Intent)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Whatever name is given, the map saved is the current cacheMap.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * loadingFile is set before the loader starts, so a second call for the same file is dropped
     * until a reply clears it. A nextFile entry naming this file is cleared too, so the save path
     * does not load it a second time.
     */
    void loadFile(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if(filename.equals(nextFile))
            nextFile = "";
    }

    /**
     * The builder is made once and reused. Settings from earlier calls, such as the last
     * setProgress, stay on it until overwritten; download() resets only the text.
     */
    private NotificationCompat.Builder buildNotification()
    {
        // Create the notification
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null key or a null set, so it can be called before any download was added.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null &&
                key != null && pendingDownloads.contains(key);
    }

    /**
     * Setting the set back to null when it empties keeps isPending's null check as the empty case.
     */
    final void removePending(String key)
    {
        if (pendingDownloads == null)
            return;
        pendingDownloads.remove(key);
        if(pendingDownloads.isEmpty())
            pendingDownloads = null;
    }

    private void addPending(String key) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * A key that is already pending returns true and is not counted a second time. Only a download
     * that is started is counted and shows the foreground notification; a cached track is played
     * at once when autoplay is asked for.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the null-map test, so a key already pending reports success even if
        // cacheMap is null.
        if(isPending(key))
            return true;
        if(cacheMap == null || key == null || key.length() <= 0)
            return false;
        // If the item is cached and its file exists, it is set to READY, ALREADY_IN_CACHE is
        // broadcast and, when autoplay is asked for, it is played. A recorded path whose file is
        // missing gets downloaded again.
        if(!overwrite && cacheMap.isCached(key))
        {
            String path = cacheMap.getPath(key);
            if(new File(path).exists())
            {
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                if(autoplay && autoplayIntent != null)
                {
                    try
                    {
                        autoplayIntent.send();
                    }
                    catch(PendingIntent.CanceledException e)
                    {
                    }
                }
                return true;
            }
        }
        // With the cache off nothing is started or counted, and the caller gets false.
        if(!AudioCacheSettings.isCacheEnabled())
            return false;
        // The counter is raised and the foreground started before the downloader is asked, so the
        // service stays up for the whole transfer.
        Notification notification = buildNotification().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
        // The result of mkdirs is not checked; a directory that cannot be made shows up later as a
        // downloader error.
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // The generated file name is stored on the item first, so getPath on the next lines
        // returns the full target path.
        String fileName = cacheMap.makeFileName(key);
        cacheMap.setFileName(key, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.mivorio.dev651113.app913268.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", autoplay);
        // Tags the request with the file it belongs to. If the user switches files before it ends,
        // the reply is no longer for the current file and goes through the updater path.
        intent.putExtra("com.mivorio.dev651113.app913268.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            intent.putExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.OVERWRITE", false);
        // The downloader is told to refuse text/html answers, so an error page is not stored as
        // audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev651113.app913268.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Added after startService. Local broadcasts are delivered later on the main thread, so
        // every reply sees the key as pending.
        addPending(key);
        return true;
    }

    void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The AudioCacheControl methods below delegate to cacheMap and do nothing, or return empty
     * defaults, while it is null after onDestroy.
     */
    @Override
    public void setStatus(String file, CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(file, status);
    }

    @Override
    public void setProgress(String file, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(file, progress);
    }

    @Override
    public void setCached(String file, boolean isCached)
    {
        if(cacheMap != null)
            cacheMap.setCached(file, isCached);
    }

    /**
     * Keeps the playback position (ms) in the track's cache record, creating the record if
     * needed, and counts as a change for saveIfChanged.
     */
    public void setPlaybackPosition(String key, int positionMs)
    {
        if(cacheMap == null)
            return;
        cacheMap.setPosition(key, positionMs);
        lastChangeTime = System.currentTimeMillis();
    }

    @Override
    public CacheItem getItem(String file)
    {
        if(cacheMap != null)
            return cacheMap.getItem(file);
        // With no map an empty item is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public boolean hasFile(String file)
    {
        if(cacheMap != null)
            return cacheMap.hasItem(file);
        return false;
    }

    @Override
    public boolean isInCache(String file)
    {
        if(cacheMap != null)
            return cacheMap.isCached(file);
        return false;
    }

    @Override
    public String getCachePath(String file)
    {
        if(cacheMap != null)
            return cacheMap.getPath(file);
        // An empty string, not null, stands for no path while there is no map.
        return "";
    }

    @Override
    public void loadIfNotFound(String filename)
    {
        if(filename.length() <= 0)
            return;
        // The notfound_ flag from markNotFound, or a request for the current file itself, stops
        // the load. Otherwise the loader is started with MERGE_AND_DELETE, and its LOADED reply
        // folds the file into the current map.
        boolean notFound = false;
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if(notFound || filename.equals(currentFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev651113.app913268.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public void setCurrentFile(String filename)
    {
        // With a file already current, its map is registered and saved under the old name, and the
        // switch is made without merging, so each file keeps its own entries. With no file current
        // yet, the switch merges, so items gathered before any file was chosen carry over into the
        // first one.
        if(filename.length() <= 0)
            return;
        if(cacheMap != null)
        {
            if(filename.equals(currentFile))
                return;
            if(currentFile != null && currentFile.length() > 0) {
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
                switchTo(filename, false);
                return;
            }
        }

        switchTo(filename, true);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The counter is left alone here and is
     * lowered when the downloader reports CANCELLED.
     */
    public void cancelDownload(String key)
    {
        if(cacheMap == null || key == null || key.length() <= 0)
            return;
        CacheItem.CacheState status = cacheMap.getStatus(key);
        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev651113.app913268.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev651113.app913268.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev651113.app913268.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no key, the cache is off or the item is not cached.
     * Otherwise it returns true once the delete is started or nothing is left to delete; the
     * actual result comes later as a broadcast.
     */
    @Override
    public boolean deleteCachedFile(String key)
    {
        if(cacheMap == null)
            return false;
        if(key == null || key.length() <= 0 || !AudioCacheSettings.isCacheEnabled())
            return false;
        if(!cacheMap.isCached(key))
            return false;
        // The map is captured, so the callback updates the map that owned the file even if
        // cacheMap has been switched meanwhile.
        final AudioCacheMap map = cacheMap;
        final String fullPath = cacheMap.getPath(key);
        // With no recorded path the call reports success without clearing the cached flag.
        if(fullPath == null || fullPath.length() <= 0)
            return true;
        File file = new File(fullPath);
        if(file.exists())
        {
            //noinspection unchecked
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success)
                    {
                        if(success)
                        {
                            // After a successful delete the item stays in the map as READY but not
                            // cached, so a later download fetches it again.
                            map.setCached(key, false);
                            map.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, fullPath);
                        }
                        else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
                    }
                }
            ).execute(fullPath);
            return true;
        }
        // When the file is already gone, the flag is cleared at once and no DELETED broadcast is
        // sent.
        cacheMap.setCached(key, false);
        cacheMap.setStatus(key, CacheItem.CacheState.READY);
        return true;
    }
}
