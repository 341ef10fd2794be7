/*
 * Keeps tracks in items and a parallel play order of item indexes. advance and previous step
 * through positions in that order and map them back to item indexes, remaking the order first when
 * shuffleMode has changed since the last shuffle. Instances come only from the nested classes:
 * PlaylistBuilder copies resource arrays and stores the static application context,
 * PlaylistExpander reads asset M3U files through that context, and PlaylistLoader moves a playlist
 * to and from JSON. The expander and the loader share LoaderState and may be cancelled from
 * another thread.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index and a play order, which is the list order or a
 * random permutation when shuffled. Built from resource arrays (PlaylistBuilder), by expanding
 * asset playlist files (PlaylistExpander), or read from a saved JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The application context, remembered by PlaylistBuilder. PlaylistExpander, which the playlist
     * managers create without a Context, opens asset playlist files through it.
     */
    private static Context appContext;

    /**
     * isExpandable results, keyed by "typesResId/filesResId".
     */
    private static final Map<String, Boolean> expandableCache = new HashMap<>();

    public String id;
    public String title;
    public String key;
    /**
     * Asset folder put in front of local uris; may be null or empty.
     */
    public String folder;
    public String description;
    public String imageName;
    public String author;
    public String category;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * This field is not saved or loaded, so a playlist read back by PlaylistLoader starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * add appends to items and order together, so order holds each item index once; shuffle only
     * reorders it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order; the identity until shuffle() runs in SHUFFLE mode.
     */
    private List<Integer> order = new ArrayList<>();
    /**
     * The mode the play order was made for. The screen and the loader set shuffleMode without
     * calling shuffle(), so advance and previous remake the order when the two differ.
     */
    private ShuffleMode orderMode = ShuffleMode.SEQUENTIAL;
    /**
     * -1 means no current track. setCurrentIndex and load store any value unchecked; getItem then
     * returns null for an out-of-range value, and advance treats it as no current track.
     */
    private int currentIndex = -1;

    /**
     * Only the nested builders and the loader create instances.
     */
    private Playlist() {
    }

    private void add(AudioItem item) {
        // The index is taken before the item is added, so the third item added gets 2.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Valid and not a PLAYLIST entry.
     */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && (items.get(index).type != AudioItem.Type.PLAYLIST);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The current item, or null when there is none.
     */
    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In SHUFFLE mode makes a new random play order with the current track first; in SEQUENTIAL
     * mode restores the list order. The current index does not change.
     */
    public void shuffle() {
        // Example with five items, current 2 and SHUFFLE: indexes 0, 1, 3 and 4 are shuffled, say
        // to 4, 0, 3, 1, and 2 is put in front, giving 2, 4, 0, 3, 1. With no valid current index
        // all five are shuffled and none is pinned. SEQUENTIAL gives 0 to 4 in turn.
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if ((shuffleMode == ShuffleMode.SEQUENTIAL) || (i != currentIndex)) {
                newOrder.add(i);
            }
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(newOrder);
            if (isValidIndex(currentIndex)) {
                newOrder.add(0, currentIndex);
            }
        }
        order = newOrder;
        // Recording the mode lets advance and previous skip the remake until shuffleMode changes
        // again.
        orderMode = shuffleMode;
    }

    /**
     * The item index at a position of the play order.
     */
    private int indexAt(int position) {
        // Under SEQUENTIAL the order is the identity, so the position is the index itself. Callers
        // remake the order first whenever it was made for the other mode.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    /**
     * The play order position of an item index.
     */
    private int positionOf(int index) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. END_OF_TRACK with ONE_TRACK stays on the current
     * track; past the last, ALL_TRACKS wraps to the first. With no current track this goes to the
     * first in order.
     *
     * @return the new current index, or -1 (current index unchanged) past the last track
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (orderMode != shuffleMode) {
            shuffle();
        }
        if (!isValidIndex(currentIndex)) {
            // With no current track the first position is taken: index 0 under SEQUENTIAL, or the
            // first shuffled index under SHUFFLE.
            currentIndex = indexAt(0);
            return currentIndex;
        }
        // Only END_OF_TRACK repeats one track; MANUAL moves on even under ONE_TRACK.
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return currentIndex;
        }
        // Example with order 2, 4, 0, 3, 1: index 3 is at position 3, so the next is position 4,
        // which is index 1. From index 1 the position would be 5, past the last; that gives -1, or
        // under ALL_TRACKS position 0, which is index 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last.
     *
     * @return the new current index, or -1 (current index unchanged)
     */
    public int previous() {
        // Unlike advance, having no current track gives -1 rather than a first pick.
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (orderMode != shuffleMode) {
            shuffle();
        }
        // ONE_TRACK acts like OFF here. Example with order 2, 4, 0, 3, 1: from index 2 the
        // position becomes -1; that gives -1, or under ALL_TRACKS position 4, which is index 1.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    public boolean hasSameId(Playlist other) {
        // TextUtils.equals makes two null ids equal, so two playlists without ids count as having
        // the same id.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /**
     * Same size and pairwise the same items.
     */
    public boolean isContentEqual(Playlist other) {
        // other must not be null; isSameAs checks that first. Items are compared in list order, so
        // play order and current index do not count.
        if (items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same key and same content. Screens that subclass another share its key but have their own id.
     */
    public boolean isSameAs(Playlist other) {
        // id, title, modes and current index play no part in the comparison.
        return (other != null) && TextUtils.equals(key, other.key) && isContentEqual(other);
    }

    /**
     * True when one of the track types is "playlist", so the list must be expanded. Results are
     * cached per resource id pair until clearCaches().
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Example: types array 7 and files array 9 give the key "7/9". filesResId only shapes the
        // key; just the types array is scanned, and the scan stops at the first PLAYLIST.
        String cacheKey = typesResId + "/" + filesResId;
        Boolean expandable = expandableCache.get(cacheKey);
        if (expandable == null) {
            expandable = false;
            for (String type : context.getResources().getStringArray(typesResId)) {
                if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                    expandable = true;
                    break;
                }
            }
            // A false result is cached as well, so each pair is scanned once until clearCaches.
            expandableCache.put(cacheKey, expandable);
        }
        return expandable;
    }

    public static void clearCaches() {
        expandableCache.clear();
    }

    /**
     * Builds a playlist straight from resource arrays.
     */
    public static class PlaylistBuilder {
        /**
         * These fields are copied into each playlist that build makes.
         */
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Also remembers the application context for PlaylistExpander.
         */
        public PlaylistBuilder(Context context) {
            // Each new builder replaces the static context. The application context stays valid
            // for the app's lifetime, so holding it statically keeps no screen alive.
            appContext = context.getApplicationContext();
        }

        /**
         * Adds one item per array index; types are read with AudioItem.Type.fromName.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            // The files array sets the count, and every other array must be at least as long or
            // the lookup throws ArrayIndexOutOfBoundsException. Each call appends, so calls can be
            // chained.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // title, folder and the other metadata stay null. Items go in through add, so the
            // order is the identity and the current index is -1. Repeated builds share the same
            // AudioItem objects.
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.id = id;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from resource arrays, replacing each PLAYLIST entry with the tracks of the
     * asset playlist file (M3U) it names. Runs on a worker thread; cancel() may come from another.
     */
    public static class PlaylistExpander {
        public String description;
        public String imageName;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Atomic because cancel may come from another thread. It reuses the loader's states, with
         * PENDING, then RUNNING, then DONE as the normal path.
         */
        private final AtomicReference<PlaylistLoader.LoaderState> state =
                new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            // Overrides any state, even DONE, after which build returns null.
            state.set(PlaylistLoader.LoaderState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state.get() == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state.get() == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * Adds the tracks for each array index, stopping early when cancelled. An asset playlist
         * that cannot be read adds no tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Runs once: a second call, or a call after cancel, returns without adding anything.
            if (!state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // Cancel is checked once per entry, so an entry already being read runs to its
                // end.
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // The failed entry is logged and skipped; later entries still expand.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // The compare-and-set keeps a cancel that arrived during the loop from being
            // overwritten by DONE.
            state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /**
         * Reads "#EXTINF:&lt;seconds&gt;,&lt;title&gt;" lines, each followed by a uri line. A track
         * of -1 seconds at a remote uri is a STREAM.
         */
        private void readM3u(String assetName, String entryDescription) throws IOException {
            // Tracks gather in a local list and are added only after the whole file is read, so a
            // read error adds none of them. appContext must have been set by a PlaylistBuilder
            // before this runs.
            List<AudioItem> tracks = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(assetName), StandardCharsets.UTF_8))) {
                // seconds and trackTitle carry an #EXTINF line over to the next uri line and are
                // reset after it.
                int seconds = 0;
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines and # lines other than #EXTINF are skipped.
                    line = line.trim();
                    // Example: "#EXTINF:-1,Live" gives seconds -1 and the title "Live".
                    // "#EXTINF:210" has no comma, so seconds is 210 with no title, and the uri
                    // becomes the title.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        seconds = parseSeconds(comma < 0 ? info : info.substring(0, comma));
                        trackTitle = comma < 0 ? null : info.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        AudioItem track = new AudioItem(line, TextUtils.isEmpty(trackTitle) ? line : trackTitle,
                                entryDescription, AudioItem.Type.FILE);
                        // Only a uri that AudioItem.isRemote accepts is retyped; a local one stays
                        // FILE whatever its seconds.
                        if (track.isRemote()) {
                            track.type = (seconds == -1) ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
                        }
                        tracks.add(track);
                        seconds = 0;
                        trackTitle = null;
                    }
                }
            }
            items.addAll(tracks);
        }

        private static int parseSeconds(String text) {
            try {
                // Text that is not a whole integer becomes 0, which never marks a track as a
                // stream.
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * The expanded playlist with this expander's id, title and metadata, or null when cancelled.
         */
        public Playlist build() {
            // Before expand has run this gives an empty playlist. The key stays null, and shuffle
            // and repeat keep their defaults.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.author = author;
            playlist.category = category;
            playlist.source = PlaylistSource.AUTOMATIC;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. Runs on a
     * worker thread; another thread may set state to CANCELLED, which load and save check between
     * items.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Does compare-and-set on the volatile state field itself, so other threads can still
         * cancel by plain assignment to state.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Public and volatile, so a cancel written from another thread is seen by the next
         * isCancelled check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Save time stored in the file: set by save, and by load from the file read.
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * A loader for load.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * The playlist read by load, or the one given to save.
         */
        public Playlist toPlaylist(Context context) {
            // For a loader made for load, this is null until load ends in DONE.
            return playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; unreadable content sets
         * state FAILED and throws IOException. A cancel leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Runs once: in any state but PENDING, including after a cancel, it returns without
            // reading.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try {
                JSONObject json;
                // The whole file is read and closed before parsing.
                try (InputStream in = context.openFileInput(filename)) {
                    json = new JSONObject(readText(in));
                }
                Playlist loaded = new Playlist();
                // timestamp, source, shuffleMode, repeatMode, currentIndex, items and each item's
                // type are required. A missing one throws JSONException and an unknown enum name
                // throws IllegalArgumentException; both end in FAILED.
                long savedAt = json.getLong("timestamp");
                loaded.id = optString(json, "id");
                loaded.key = optString(json, "key");
                loaded.title = optString(json, "title");
                loaded.folder = optString(json, "folder");
                loaded.description = optString(json, "description");
                loaded.imageName = optString(json, "imageName");
                loaded.author = optString(json, "author");
                loaded.category = optString(json, "category");
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is stored unchecked. The play order is not saved, so after load it is
                // the identity and orderMode is SEQUENTIAL; a SHUFFLE playlist gets a new order on
                // its first advance or previous.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel returns normally with no exception; callers tell it apart through
                    // isCancelled.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(object, "uri"), optString(object, "title"),
                            optString(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.album = optString(object, "album");
                    item.artist = optString(object, "artist");
                    item.year = optString(object, "year");
                    loaded.add(item);
                }
                // The compare-and-set lets a cancel that arrived after the last item win, leaving
                // playlist and timestamp unset.
                if (STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE)) {
                    timestamp = savedAt;
                    playlist = loaded;
                }
            } catch (IOException e) {
                // A missing file also ends here, since FileNotFoundException is an IOException.
                // After a cancel the compare-and-set fails and CANCELLED stays.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancel before the write
         * throws InterruptedIOException and leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            // A loader that has already saved, failed or been cancelled throws here too.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                throw new InterruptedIOException("Save of " + filename + " cancelled");
            }
            try {
                // One clock reading goes both into the file and into timestamp, so the two match.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // Android's JSONObject.put drops a name whose value is null, so null fields are
                // left out of the file and optString reads them back as null.
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("imageName", playlist.imageName);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    if (isCancelled()) {
                        // InterruptedIOException is an IOException, so the catch below runs; its
                        // compare-and-set fails and the state stays CANCELLED.
                        throw new InterruptedIOException("Save of " + filename + " cancelled");
                    }
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file with this one.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                // A cancel that comes after the last item check does not stop the write. The
                // compare-and-set then keeps CANCELLED, although the file and timestamp are
                // updated.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }

        /**
         * A string value, or null when the name is missing.
         */
        private static String optString(JSONObject json, String name) throws JSONException {
            // isNull is also true for an explicit JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding once at the end keeps intact a multi-byte UTF-8 character that straddles
            // two reads.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
