/*
 * Drives seven playlist manager services by starting them with LOAD, EXPAND, SAVE and CANCEL
 * intents. It then checks three things: the local broadcasts they send, the status each reports
 * through its static getter, and the list each holds as current. Manager wraps each class's
 * differently named static members in functional interfaces, so every test can loop over MANAGERS
 * with the same code. setUp registers one receiver under every manager's prefix, and run clears
 * the shared broadcasts list, starts the intents, settles the host and returns a copy. All
 * managers share one file name, so each loop pass deletes or rewrites that file before using it.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The seven playlist managers, each started by intent as the screen starts it, its status read
 * back through its static getters and its broadcasts caught as the screen catches them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra name, request and broadcast alike; unlike actions, it is the same for
     * all seven managers, so STATUS, FILENAME and PLAYLIST_ID are read with one key each.
     */
    private static final String EXTRA = "com.mivorio.dev651113.app913268.PlaylistManager.extra.";
    /**
     * One file in the app's files directory, reused by every manager in turn; each pass deletes or
     * rewrites it so the previous manager's save cannot decide the next manager's result.
     */
    private static final String FILE = "manager_test_playlist.json";
    /**
     * One day in milliseconds; as a load's max age it rejects the file writeSaved dates two days
     * back, and so yields STALE.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * One manager: its class, action prefix and static members, whose names differ between the
     * seven.
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * Reads the stored status through a context; three managers name this getter readStatus
         * rather than getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * The three isX getters; staticGettersReadTheStoredStatus pins down which stored statuses
         * make each one true.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> expanding;
        final Predicate<ContextWrapper> saving;

        Manager(Class<? extends Service> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving) {
            this.type = type;
            this.prefix = prefix;
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loading = loading;
            this.expanding = expanding;
            this.saving = saving;
        }
    }

    /**
     * Each prefix is read once when the class loads. One manager exposes its current list through
     * setSharedPlaylist and getSharedPlaylist instead of setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio481741_PlaylistManager.class, Audio481741_PlaylistManager.getActionPrefix(),
                    Audio481741_PlaylistManager::getStatus, Audio481741_PlaylistManager::setCurrentPlaylist,
                    Audio481741_PlaylistManager::getCurrentPlaylist, Audio481741_PlaylistManager::isLoadingOrExpanding,
                    Audio481741_PlaylistManager::isExpanding, Audio481741_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481743_PlaylistManager.class, Audio481743_PlaylistManager.getActionPrefix(),
                    Audio481743_PlaylistManager::getStatus, Audio481743_PlaylistManager::setCurrentPlaylist,
                    Audio481743_PlaylistManager::getCurrentPlaylist, Audio481743_PlaylistManager::isLoadingOrExpanding,
                    Audio481743_PlaylistManager::isExpanding, Audio481743_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481744_PlaylistManager.class, Audio481744_PlaylistManager.getActionPrefix(),
                    Audio481744_PlaylistManager::readStatus, Audio481744_PlaylistManager::setCurrentPlaylist,
                    Audio481744_PlaylistManager::getCurrentPlaylist, Audio481744_PlaylistManager::isLoadingOrExpanding,
                    Audio481744_PlaylistManager::isExpanding, Audio481744_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481745_PlaylistManager.class, Audio481745_PlaylistManager.getActionPrefix(),
                    Audio481745_PlaylistManager::getStatus, Audio481745_PlaylistManager::setCurrentPlaylist,
                    Audio481745_PlaylistManager::getCurrentPlaylist, Audio481745_PlaylistManager::isLoadingOrExpanding,
                    Audio481745_PlaylistManager::isExpanding, Audio481745_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481748_PlaylistManager.class, Audio481748_PlaylistManager.getActionPrefix(),
                    Audio481748_PlaylistManager::readStatus, Audio481748_PlaylistManager::setSharedPlaylist,
                    Audio481748_PlaylistManager::getSharedPlaylist, Audio481748_PlaylistManager::isLoadingOrExpanding,
                    Audio481748_PlaylistManager::isExpanding, Audio481748_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481762_PlaylistManager.class, Audio481762_PlaylistManager.getActionPrefix(),
                    Audio481762_PlaylistManager::getStatus, Audio481762_PlaylistManager::setCurrentPlaylist,
                    Audio481762_PlaylistManager::getCurrentPlaylist, Audio481762_PlaylistManager::isLoadingOrExpanding,
                    Audio481762_PlaylistManager::isExpanding, Audio481762_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio481770_PlaylistManager.class, Audio481770_PlaylistManager.getActionPrefix(),
                    Audio481770_PlaylistManager::readStatus, Audio481770_PlaylistManager::setCurrentPlaylist,
                    Audio481770_PlaylistManager::getCurrentPlaylist, Audio481770_PlaylistManager::isLoadingOrExpanding,
                    Audio481770_PlaylistManager::isExpanding, Audio481770_PlaylistManager::isSavingOrExpanding));

    /**
     * Rebuilt before each test; its app is the context every intent, file and preference goes
     * through.
     */
    private AppHost host;
    /**
     * Filled by the receiver in arrival order across all managers, and cleared at the start of
     * every run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // One receiver instance serves all seven filters, so broadcasts from every manager land in
        // the one list in the order they arrive.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        for (Manager m : MANAGERS) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + name);
            }
            // IntentFilter matching rejects an intent that carries a category the filter lacks, so
            // the filter lists CATEGORY_DEFAULT to accept broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        }
    }

    @Test
    public void firstStartExpandsAndSavesThenALaterStartLoadsTheFile() {
        for (Manager m : MANAGERS) {
            String id = m.type.getName();
            host.app.deleteFile(FILE);
            // The empty list supplies the key and id that EXPAND later reads. The class name
            // serves as id, so each broadcast's PLAYLIST_ID shows which manager produced it.
            m.setCurrent.accept(emptyList(id));
            List<Intent> got = run(m, load(m, ONE_DAY));
            assertBroadcast(m, got.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, FILE, null);
            assertEquals(1, got.size());
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(host.app));

            // Expanding with save sends EXPANDED and then SAVED, in that order. The four array
            // entries, the last of them a playlist entry, become five items, so that entry
            // contributes two tracks: Harbour Bells at index 3 and a remote track at index 4.
            got = run(m, expand(m, FILE, true));
            assertBroadcast(m, got.get(0), "PLAYLIST_EXPANDED", null, null, id);
            assertBroadcast(m, got.get(1), "PLAYLIST_SAVED", null, FILE, null);
            assertEquals(2, got.size());
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            Playlist expanded = m.current.get();
            assertEquals(5, expanded.size());
            assertEquals("Harbour Bells", expanded.getItem(3).title);
            assertEquals(AudioItem.Type.REMOTE, expanded.getItem(4).type);

            // Clearing the current list means only the file can supply the list after this load,
            // so isSameAs checks the save and load round trip.
            m.setCurrent.accept(null);
            got = run(m, load(m, ONE_DAY));
            assertBroadcast(m, got.get(0), "PLAYLIST_LOADED", null, FILE, id);
            assertEquals(1, got.size());
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertTrue(m.current.get().isSameAs(expanded));
        }
    }

    @Test
    public void loadTellsStaleAndUnreadableFilesApartAndMaxAgeZeroTakesAnyAge() throws Exception {
        for (Manager m : MANAGERS) {
            String id = m.type.getName();
            // Writes a real save, then back-dates it to two days ago, so a one-day max age rejects
            // it and the current list stays null.
            writeSaved(m, id, System.currentTimeMillis() - 2 * ONE_DAY);
            m.setCurrent.accept(null);
            assertBroadcast(m, run(m, load(m, ONE_DAY)).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, FILE, null);
            assertEquals(PlaylistStatus.STALE, m.status.apply(host.app));
            assertNull(m.current.get());

            // With the max-age extra removed, the two-day-old file is still rejected, so a missing
            // extra does not behave like 0.
            Intent noMaxAge = load(m, ONE_DAY);
            noMaxAge.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
            assertBroadcast(m, run(m, noMaxAge).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, FILE, null);

            // A max age of 0 accepts the file whatever its timestamp.
            assertBroadcast(m, run(m, load(m, 0L)).get(0), "PLAYLIST_LOADED", null, FILE, id);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertEquals(id, m.current.get().id);

            // Truncated JSON fails even with max age 0, and reports ERROR_LOADING rather than
            // STALE or NOT_FOUND.
            writeFile("{\"timestamp\": 1, \"items\": [");
            assertBroadcast(m, run(m, load(m, 0L)).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, FILE, null);
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
        }
    }

    @Test
    public void expandCanSkipTheSaveAndExpandAndSaveReportTheirErrors() {
        // One service for the whole loop; each pass first hands it the unexpanded list, so
        // assertSame can pass only if the manager handed over its expanded list.
        AudioService service = host.service(AudioService.class);
        service.setAutoPlay(false);
        for (Manager m : MANAGERS) {
            String id = m.type.getName();
            host.app.deleteFile(FILE);
            Playlist before = emptyList(id);
            m.setCurrent.accept(before);
            service.setPlaylist(before);
            List<Intent> got = run(m, expand(m, FILE, false));
            assertBroadcast(m, got.get(0), "PLAYLIST_EXPANDED", null, null, id);
            assertEquals(1, got.size());
            assertEquals(PlaylistStatus.EXPANDED, m.status.apply(host.app));
            // The player is handed the expanded list.
            assertSame(m.type.getSimpleName(), m.current.get(), service.getPlaylist());
            // SAVE_AFTER_EXPANDING false leaves only the EXPANDED broadcast and no file.
            assertFalse(new File(host.app.getFilesDir(), FILE).exists());

            // This SAVE has no FILENAME extra; it fails with ERROR_SAVING and echoes no file name.
            got = run(m, new Intent(m.prefix + "action.SAVE", null, host.app, m.type));
            assertBroadcast(m, got.get(0), "ERROR", PlaylistStatus.ERROR_SAVING, null, null);
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(host.app));

            // With no current list, SAVE fails while still echoing the file name, and EXPAND fails
            // with ERROR_EXPANDING because it has no key and id to start from; neither writes the
            // file.
            m.setCurrent.accept(null);
            assertBroadcast(m, run(m, save(m)).get(0), "ERROR", PlaylistStatus.ERROR_SAVING, FILE, null);
            assertBroadcast(m, run(m, expand(m, FILE, true)).get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING, null, null);
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(host.app));
            assertFalse(new File(host.app.getFilesDir(), FILE).exists());
        }
    }

    /**
     * Work queued behind a CANCEL ends cancelled, with one error each, and leaves the current list
     * as it was.
     */
    @Test
    public void workQueuedBehindACancelEndsCancelled() {
        for (Manager m : MANAGERS) {
            String id = m.type.getName();
            Playlist before = emptyList(id);
            m.setCurrent.accept(before);
            // All three intents are started before the host settles, so LOAD and EXPAND are queued
            // behind CANCEL. CANCEL sends no broadcast of its own, which is why two are expected;
            // the stored status is the last job's.
            List<Intent> got = run(m, new Intent(m.prefix + "action.CANCEL", null, host.app, m.type),
                    load(m, 0L), expand(m, FILE, true));
            assertBroadcast(m, got.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING, FILE, null);
            assertBroadcast(m, got.get(1), "ERROR", PlaylistStatus.CANCELLED_EXPANDING, null, id);
            assertEquals(2, got.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
            assertEquals(before, m.current.get());
        }
    }

    @Test
    public void staticGettersReadTheStoredStatus() {
        for (Manager m : MANAGERS) {
            // A fresh preference file has no STATUS key, and the getter reports that as UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(host.app));
            // The prefix ends with a dot. For example,
            // "com.mivorio.dev651113.app913268.Audio481743.PlaylistManager." gives the preference
            // file name without it, the name PlaylistScreenTest reads the status from.
            String prefs = m.prefix.substring(0, m.prefix.length() - 1);
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // Stores each enum value by name under STATUS, the key the getters read.
                host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
                String what = m.type.getSimpleName() + " " + status;
                assertEquals(what, status, m.status.apply(host.app));
                // Expected truth table: loading holds for LOADING and EXPANDING, expanding holds
                // only for EXPANDING, and saving holds for SAVING and EXPANDING.
                assertEquals(what, status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, m.loading.test(host.app));
                assertEquals(what, status == PlaylistStatus.EXPANDING, m.expanding.test(host.app));
                assertEquals(what, status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, m.saving.test(host.app));
            }
        }
    }

    /**
     * What the screen hands its manager before an EXPAND: an empty list with the key and id.
     */
    private Playlist emptyList(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // Every manager gets the Audio481743 screen's key; only the id differs.
        builder.key = "Audio481743/playlist_913268_651113_481743";
        builder.id = id;
        return builder.build();
    }

    private Intent load(Manager m, long maxAge) {
        return new Intent(m.prefix + "action.LOAD", null, host.app, m.type)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * All managers expand the Audio481743 screen's four resource arrays, so every one of them
     * yields the same five items.
     */
    private Intent expand(Manager m, String filename, boolean save) {
        return new Intent(m.prefix + "action.EXPAND", null, host.app, m.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481743_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481743_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481743_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481743_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent save(Manager m) {
        return new Intent(m.prefix + "action.SAVE", null, host.app, m.type).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Starts the intents together and returns the broadcasts they caused.
     */
    private List<Intent> run(Manager m, Intent... intents) {
        // Clearing first drops broadcasts from earlier runs. The copy keeps a caller's list intact
        // when a later run clears the shared one.
        broadcasts.clear();
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
        return new ArrayList<>(broadcasts);
    }

    /**
     * A null expectation means the extra must be absent, since getStringExtra returns null for a
     * missing key. Status is compared by enum name because it travels as a string.
     */
    private void assertBroadcast(Manager m, Intent intent, String name, PlaylistStatus status, String filename,
                                 String playlistId) {
        String what = m.type.getSimpleName() + " " + name;
        assertEquals(what, m.prefix + "broadcast." + name, intent.getAction());
        assertEquals(what, status == null ? null : status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(what, filename, intent.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(what, playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /**
     * Has the manager expand and save the screen's list, then sets the file's save time.
     */
    private void writeSaved(Manager m, String id, long timestamp) throws Exception {
        // Expands and saves through the manager itself, so the file has the manager's own format;
        // then only the timestamp field is replaced, in milliseconds as System.currentTimeMillis
        // gives them.
        m.setCurrent.accept(emptyList(id));
        run(m, expand(m, FILE, true));
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        writeFile(json.put("timestamp", timestamp).toString());
    }

    private void writeFile(String text) throws IOException {
        // MODE_PRIVATE replaces any existing content rather than appending to it.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
