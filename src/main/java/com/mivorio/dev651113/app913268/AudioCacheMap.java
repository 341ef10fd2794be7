/*
 * Keeps the per-track cache records and turns them to and from the JSON used in cache files. All
 * access to the record map goes through the object's own lock, and callers only ever get copies.
 * Status changes notify statusListener after the lock is released, so a listener can call back
 * into the map. merge and writeJson take a snapshot first and work from that.
 */
package com.mivorio.dev651113.app913268;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map from a track's uri to its cache record, with a JSON form for the cache files.
 * Records are handed out as copies; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String file, boolean success);
    }

    /** Shared placeholder; never attach listeners to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile so they can be swapped from any thread; setStatus reads
     * statusListener once into a local, so a concurrent swap never leaves it null between the
     * check and the call.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this; the CacheItem values are owned by the map and never escape uncopied.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The record for key, created when missing. Callers hold the lock. */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the record, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy keeps callers from changing records outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the record if needed and tells statusListener when the state changes.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = record(key);
            // Only a real change notifies: setting DOWNLOADED twice calls the listener once, and
            // setting NONE on a new record calls it not at all.
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        record(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public synchronized void setFileName(String key, String name) {
        record(key).path = name;
    }

    public synchronized void setPosition(String key, int positionMs) {
        record(key).position = positionMs;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Full path of the cached file, or "" when there is no record or no file name.
     */
    public String getPath(String key) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            path = item != null ? item.path : null;
        }
        // An empty stored name counts the same as no name, so callers only need to check for "".
        if (path == null || path.length() <= 0) {
            return "";
        }
        // The directory is worked out on every call, not stored; a record with path
        // "1a2b_song.mp3" gives that name under AudioCache on external storage.
        return getCacheDirectory() + "/" + path;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * File name for a uri: hex hash of the uri, "_", and the name guessed from the uri.
     */
    public String makeFileName(String key) {
        // toHexString treats the hash as unsigned, so negative hashes still give plain hex digits;
        // the prefix tells apart uris whose guessed names match.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * Puts copies of other's records into this map; other's records replace ours.
     */
    public void merge(AudioCacheMap other) {
        // The other map's lock is taken and released inside copyItems before ours is taken, so the
        // two locks are never held together.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    /**
     * Writes all records as JSON, {"items": [{key, cached, path, state, progress, position}]}.
     * The stream is left open.
     */
    public void writeJson(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Serialising from a snapshot keeps the lock out of the JSON work.
            for (CacheItem item : copyItems().values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("cached", item.cached);
                json.put("path", item.path);
                json.put("state", item.state.name());
                json.put("progress", item.progress);
                json.put("position", item.position);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads records written by writeJson into this map. Content that is not such JSON throws an
     * IOException. The stream is left open.
     */
    public void readJson(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is buffered because JSONObject parses only from a String.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        Map<String, CacheItem> loaded = new HashMap<>();
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                // A missing key becomes "" and a missing state becomes NONE, but an unknown state
                // name makes valueOf throw IllegalArgumentException, which is rethrown as
                // IOException.
                CacheItem item = new CacheItem(json.optString("key"));
                item.cached = json.optBoolean("cached");
                item.path = json.optString("path");
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                item.progress = json.optInt("progress");
                item.position = json.optInt("position");
                // Duplicate keys in the file: the later entry wins.
                loaded.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Records are added only after the whole file has parsed, so a bad file leaves the map as
        // it was; existing records missing from the file are kept.
        synchronized (this) {
            items.putAll(loaded);
        }
    }
}
