/*
 * Robolectric tests for the audio cache. One test checks AudioCacheMap on its own; the others
 * drive AudioCacheService through an AppHost and read its files and broadcasts. Each test gets a
 * fresh host, so the static cache maps and the broadcast manager start empty. Cache files are
 * written with AudioCacheSaver before the code under test reads them. Off-thread work is waited
 * for with settle, or with await when a file or broadcast must turn up.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache map's rules, and the map kept in files by AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.mivorio.dev651113.app913268.";
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        host = new AppHost();
        // This is the same instance the app binds through the host, so calls made here and calls
        // made by the app see one map.
        cache = host.service(AudioCacheService.class);
    }

    @Test
    public void mapTellsStateChangesNamesFilesUnderTheCacheFolderAndMerges() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // The listener records each reported state, which shows that setting the same status again
        // is not reported.
        map.statusListener = (key, status) -> changes.add(status.name());
        String first = "http://127.0.0.1/a/track.mp3";
        String second = "http://127.0.0.1/b/track.mp3";

        map.setStatus(first, CacheItem.CacheState.QUEUED);
        map.setStatus(first, CacheItem.CacheState.QUEUED);
        map.setStatus(first, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), changes);

        assertEquals("", map.getPath(first));
        map.setFileName(first, map.makeFileName(first));
        // The name is the URL's hashCode in hex, an underscore and the last path segment; both
        // URLs end in track.mp3, so only the hash part tells them apart.
        assertEquals(Integer.toHexString(first.hashCode()) + "_track.mp3", map.makeFileName(first));
        assertNotEquals(map.makeFileName(first), map.makeFileName(second));
        // Once a file name is set, the path is that name inside the AudioCache folder of external
        // storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache/" + map.makeFileName(first)).getPath(),
                map.getPath(first));

        // The other map's records replace ours, as copies.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached(first, true);
        other.setProgress(second, 40);
        map.merge(other);
        // map must not see this 80 and still reads 40.
        other.setProgress(second, 80);
        assertTrue(map.isCached(first));
        // The merged record replaces the whole entry, so first's DOWNLOADING becomes other's
        // default NONE.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(first));
        assertEquals(40, map.getItem(second).progress);

        try {
            map.readJson(new ByteArrayInputStream("{\"items\": [{\"state\": \"LOST\"}]}".getBytes()));
            fail();
        } catch (IOException expected) {
            // A cache file with an unknown state is unreadable, not half read.
        }
    }

    @Test
    public void theScreenLoadsTheCacheFileAndMergesItsOldFileInOnce() throws Exception {
        String kept = "http://127.0.0.1/kept.mp3";
        String older = "http://127.0.0.1/older.mp3";
        AudioCacheMap current = new AudioCacheMap(null);
        current.setCached(kept, true);
        current.setFileName(kept, "kept.mp3");
        current.setPosition(kept, 42000);
        // audio_cache.dat is the current file and Audio481743_cache.dat is the screen's old file;
        // for kept they disagree, at 42000 against 1000.
        AudioCacheSaver.writeFile(host.app, "audio_cache.dat", current);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPosition(kept, 1000);
        old.setStatus(older, CacheItem.CacheState.DOWNLOADED);
        old.setPosition(older, 5000);
        AudioCacheSaver.writeFile(host.app, "Audio481743_cache.dat", old);
        File oldFile = host.app.getFileStreamPath("Audio481743_cache.dat");

        Robolectric.buildActivity(Audio481743.class).setup();
        // The merge ends by deleting the old file, so the file's absence shows the load is done.
        host.await(() -> !oldFile.exists());

        // kept keeps 42000 from the current file, while older, found only in the old file, is
        // merged in with its state and position.
        assertTrue(cache.isInCache(kept));
        assertEquals(42000, cache.getItem(kept).position);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(older).state);
        assertEquals(5000, cache.getItem(older).position);

        // An old file that turns up again is not merged a second time.
        String later = "http://127.0.0.1/later.mp3";
        AudioCacheMap again = new AudioCacheMap(null);
        again.setStatus(later, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.writeFile(host.app, "Audio481743_cache.dat", again);
        // A second screen start: later must stay out of the cache, and the old file is left in
        // place.
        Robolectric.buildActivity(Audio481743.class).setup();
        host.settle();
        assertFalse(cache.hasFile(later));
        assertTrue(oldFile.exists());
    }

    @Test
    public void theFirstFileKeepsWhatWasRecordedBeforeItAndALoadThatLandsAfterASwitchCanRunAgain() throws Exception {
        String early = "http://127.0.0.1/early.mp3";
        String kept = "http://127.0.0.1/kept.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPosition(kept, 42000);
        AudioCacheSaver.writeFile(host.app, "audio_cache.dat", saved);
        AudioCacheSaver.writeFile(host.app, "other.dat", saved);
        // This is recorded before any file is current, and the load of audio_cache.dat must keep
        // it beside the saved kept.
        cache.setPlaybackPosition(early, 7000);
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
        assertEquals(7000, cache.getItem(early).position);
        assertEquals(42000, cache.getItem(kept).position);

        // other.dat's load lands after the switch back, and is not applied.
        cache.setCurrentFile("other.dat");
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
        // Registered after the switches have settled, so only the load below is counted.
        List<Intent> loaded = record(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        cache.loadFile("other.dat");
        host.settle();
        // The load of other.dat that was dropped earlier does not stop a new load from running and
        // reporting exactly once.
        assertEquals(1, loaded.size());
    }

    @Test
    public void theUpdaterRecordsADownloadThatLandsAfterASwitchInItsOwnFile() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/tracks/first.mp3", 200, "audio/mpeg", TRACK);
            List<Intent> downloaded = record(PREFIX + "AudioCache.broadcast.DOWNLOADED");
            cache.setCurrentFile("audio_cache.dat");
            host.settle();

            cache.downloadFile(url);
            // The switch comes straight after the download starts, so the download ends while
            // other.dat is current.
            cache.setCurrentFile("other.dat");
            host.await(() -> downloaded.size() == 1);

            // The record lands in audio_cache.dat, the file that was current when the download
            // began, and not in the in-memory map of other.dat.
            CacheItem saved = AudioCacheLoader.readFile(host.app, "audio_cache.dat").getItem(url);
            assertTrue(saved.cached);
            assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
            assertTrue(new File(new AudioCacheMap(null).getCacheDirectory(), saved.path).exists());
            assertFalse(cache.hasFile(url));
            // With nothing left to download, the service has left the foreground.
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAndAMissingOrLateOneOnlyResetsItsRecord() throws Exception {
        List<Intent> errors = record(PREFIX + "AudioCache.broadcast.ERROR");
        String stuck = "http://127.0.0.1/stuck.mp3";
        String missing = "http://127.0.0.1/missing.mp3";
        for (String url : new String[]{stuck, missing}) {
            cache.setCached(url, true);
            // Both records are marked cached and given file names, but no file exists on disk yet.
            cache.cacheMap.setFileName(url, cache.cacheMap.makeFileName(url));
        }
        // A folder with a file in it cannot be deleted as a file.
        File folder = new File(cache.getCachePath(stuck));
        assertTrue(new File(folder, "inside").mkdirs());

        // deleteCachedFile accepts both at once; how each delete went is known only later, from
        // the broadcasts and the records.
        assertTrue(cache.deleteCachedFile(stuck));
        assertTrue(cache.deleteCachedFile(missing));
        host.await(() -> errors.size() == 1);

        assertEquals(stuck, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(folder.getPath()));
        // The stuck record stays cached, while the missing file's record is reset to READY as if
        // its file had been deleted.
        assertTrue(cache.isInCache(stuck));
        assertFalse(cache.isInCache(missing));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(missing).state);

        // A delete that ends after the service is gone still resets the record.
        String late = "http://127.0.0.1/late.mp3";
        cache.setCached(late, true);
        cache.cacheMap.setFileName(late, cache.cacheMap.makeFileName(late));
        File lateFile = new File(cache.getCachePath(late));
        assertTrue(lateFile.createNewFile());
        // Kept before onDestroy, since the record is checked after the service is gone.
        AudioCacheMap map = cache.cacheMap;
        assertTrue(cache.deleteCachedFile(late));
        // The service is destroyed before settling, so the delete finishes with no service left.
        cache.onDestroy();
        host.settle();
        assertFalse(lateFile.exists());
        assertFalse(map.isCached(late));
    }

    private List<Intent> record(String action) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // With the default category in the filter, broadcasts that carry it match, as well as
        // those that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }
}
