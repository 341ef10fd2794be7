/*
 * Drives the Audio481743 screen's context menu and the FileDownloader service against HTTP servers
 * on loopback ports, then checks the cache service's items, the files on external storage, the row
 * status text and the saved cache file. setUp gives each test a fresh AppHost and its cache
 * service. openScreen saves a playlist and opens the screen; select and rowStatus use the screen
 * field, so they only work after it. Waits go through host.await or host.settle, except while
 * HeldServer holds a response, when started-service intents are handed to the downloader by hand
 * in start order.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertArrayEquals;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_CANCEL_DOWNLOAD;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_DELETE;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_DOWNLOAD;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_PAUSE;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_PLAY;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_RESTART;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from the screen's context menu, and the downloader's rules, against loopback servers.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * PREFIX starts both extra names and action names; DOWNLOADER starts the downloader's local
     * broadcast actions, as in DOWNLOADER + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev651113.app913268.";
    private static final String DOWNLOADER = PREFIX + "FileDownloader.broadcast.";
    /**
     * Body served for successful downloads, compared byte for byte with the cached file.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private AppHost host;
    private AudioCacheService cache;
    /**
     * Set only by openScreen, so it stays null in tests that call the cache service or downloader
     * directly.
     */
    private ActivityController<Audio481743> controller;
    private Audio481743 screen;

    @Before
    public void setUp() {
        // A new host per test, so the cache service and its items start empty each time.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @Test
    public void downloadFromTheContextMenuCachesTheTrackAndSavesTheCache() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/tracks/first.mp3", 200, "audio/mpeg", TRACK);
            openScreen(url);

            select(GROUP_DOWNLOAD, 0);
            // Downloads run off the test thread, so the check polls until the item is cached.
            host.await(() -> cache.isInCache(url));

            File file = new File(cache.getCachePath(url));
            // The file name only has to end in "_first.mp3": the url's last segment comes after an
            // underscore, whatever precedes it.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), file.getParent());
            assertTrue(file.getName().endsWith("_first.mp3"));
            assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
            // LoopbackServer lowercases header names, so the downloader's Accept header is read as
            // "accept".
            assertEquals("audio/*", server.lastRequestHeaders.get("accept"));
            assertEquals("Downloaded", rowStatus(0));
            // With the queue empty after one download, the cache service has left the foreground.
            assertTrue(shadowOf(cache).isForegroundStopped());
            // Reading the saved file back shows the item was persisted, holding the bare file name
            // rather than the full path.
            CacheItem saved = AudioCacheLoader.readFile(host.app, "audio_cache.dat").getItem(url);
            assertTrue(saved.cached);
            assertEquals(file.getName(), saved.path);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndPlaysItAgainOnceCached() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/tracks/first.mp3", 200, "audio/mpeg", TRACK);
            openScreen(url);
            AudioService player = host.service(AudioService.class);

            select(GROUP_DOWNLOAD_AND_PLAY, 0);
            // Download-and-play has to finish the download before playback starts, so this waits
            // on the player.
            host.await(player::isPlaying);
            assertEquals(url, player.getCurrentItem().uri);
            // Not streaming means the player opened the cached copy, not the url.
            assertFalse(player.isStreaming());

            select(GROUP_STOP, 0);
            host.settle();
            assertFalse(player.isPlaying());
            // The track is already cached now, so a settle is enough: no download runs before
            // playback.
            select(GROUP_DOWNLOAD_AND_PLAY, 0);
            host.settle();
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelFromTheContextMenuStopsTheRunningDownloadAndNotTheNextOne() throws Exception {
        try (HeldServer held = new HeldServer(); LoopbackServer server = new LoopbackServer()) {
            String url = held.url("/tracks/slow.mp3");
            String next = server.serve("/tracks/next.mp3", 200, "audio/mpeg", TRACK);
            openScreen(url, next);
            FileDownloader downloader = host.service(FileDownloader.class);
            List<Boolean> foregroundStopped = new ArrayList<>();
            // On each DOWNLOADING broadcast, records whether the cache service had already left
            // the foreground.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    foregroundStopped.add(shadowOf(cache).isForegroundStopped());
                }
            }, filter(DOWNLOADER + "DOWNLOADING"));

            // The host cannot settle while a download is held, so the screen's requests are
            // handed to the downloader here.
            select(GROUP_DOWNLOAD, 0);
            // Each select starts the downloader once; getNextStartedService hands those intents
            // over in order, as start ids 1 and 2.
            select(GROUP_DOWNLOAD, 1);
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            // Returns once the held server has sent half the body, so the first download is
            // mid-transfer when the cancel arrives.
            held.awaitRequest();
            select(GROUP_CANCEL_DOWNLOAD, 0);
            // The cancel reaches the downloader as start id 3, before the held response is
            // released.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
            // Releasing lets the server finish the body; the cancelled download must still leave
            // no file behind.
            held.release();
            host.settle();

            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            assertFalse(cache.isInCache(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
            // Neither the final file nor its ".part" partial copy may remain.
            assertFalse(new File(cache.getCachePath(url) + ".part").exists());
            assertEquals("Download cancelled", rowStatus(0));
            // The next track downloads as its own, under the download notification.
            assertTrue(cache.isInCache(next));
            // Two false values: both downloads started while the service was still in the
            // foreground, so the cancel did not end it early.
            assertEquals(Arrays.asList(false, false), foregroundStopped);
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void deleteAndRestartFromTheContextMenu() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/tracks/first.mp3", 200, "audio/mpeg", TRACK);
            openScreen(url);
            select(GROUP_DOWNLOAD, 0);
            host.await(() -> cache.isInCache(url));
            File file = new File(cache.getCachePath(url));

            select(GROUP_DELETE, 0);
            // Deletion also runs asynchronously, so this waits until the item is out of the cache.
            host.await(() -> !cache.isInCache(url));
            assertFalse(file.exists());
            assertEquals("Ready", rowStatus(0));

            AudioService player = host.service(AudioService.class);
            select(GROUP_PLAY, 0);
            host.await(player::isPlaying);
            // Advancing the main looper 30 s lets the playing track move on by that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            select(GROUP_PAUSE, 0);
            host.settle();
            // Pausing writes the player's position, in milliseconds, into the cache item.
            assertTrue(cache.getItem(url).position >= 30000);

            select(GROUP_RESTART, 0);
            host.settle();
            // Restart zeroes both the stored position and the live player position.
            assertEquals(0, cache.getItem(url).position);
            assertEquals(0, player.getPosition());
        }
    }

    @Test
    public void withTheCacheServiceUnboundTheScreenStartsItWithItsRequests() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/tracks/first.mp3", 200, "audio/mpeg", TRACK);
            openScreen(url);
            // The screen is taken through onPause and onStop before the menu is used, yet the
            // requests must still reach the cache service.
            controller.pause().stop();

            select(GROUP_DOWNLOAD, 0);
            host.await(() -> cache.isInCache(url));
            File file = new File(cache.getCachePath(url));
            assertTrue(file.exists());

            select(GROUP_DELETE, 0);
            host.await(() -> !cache.isInCache(url));
            assertFalse(file.exists());
        }
    }

    @Test
    public void cacheSyncBringsTheRowsInLineWithTheFilesAndThePlayer() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // url() registers no answer, so these three paths get 404 if fetched; only queued has
            // a body.
            String gone = server.url("/tracks/gone.mp3");
            String landed = server.url("/tracks/landed.mp3");
            String playing = server.url("/tracks/playing.mp3");
            String queued = server.serve("/tracks/queued.mp3", 200, "audio/mpeg", TRACK);
            File folder = new File(Environment.getExternalStorageDirectory(), "AudioCache");
            // mkdirs returns false if the folder already exists, so this relies on each test's
            // external storage starting empty.
            assertTrue(folder.mkdirs());
            // Written by hand, standing in for a file that landed outside the cache's own
            // bookkeeping.
            Files.write(new File(folder, "landed.mp3").toPath(), TRACK);
            AudioCacheMap saved = new AudioCacheMap(null);
            // Cached, but its file is gone.
            saved.setCached(gone, true);
            saved.setFileName(gone, "gone.mp3");
            // Its file landed after the cache was last saved.
            saved.setStatus(landed, CacheItem.CacheState.DOWNLOADED);
            saved.setFileName(landed, "landed.mp3");
            // Left over from a player that has gone.
            saved.setStatus(playing, CacheItem.CacheState.PLAYING);
            saved.setStatus(queued, CacheItem.CacheState.QUEUED);
            // Written before the screen opens, so the screen's load reads this state.
            AudioCacheSaver.writeFile(host.app, "audio_cache.dat", saved);

            openScreen(gone, landed, playing, queued);
            // The QUEUED item resumes downloading on its own once the screen opens.
            host.await(() -> cache.isInCache(queued));

            assertFalse(cache.isInCache(gone));
            assertTrue(cache.isInCache(landed));
            // A PLAYING state with no player behind it is reset to STOPPED.
            assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(playing).state);
            // The first track plays from the launch, streamed from the server.
            assertEquals(Arrays.asList("Streaming", "Downloaded", "Stopped"),
                    Arrays.asList(rowStatus(0), rowStatus(1), rowStatus(2)));
        }
    }

    @Test
    public void refusedTypesAndHttpErrorsEndTheDownloadInError() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String page = server.serve("/tracks/page.mp3", 200, "text/html; charset=UTF-8", "<html></html>".getBytes());
            String missing = server.url("/tracks/missing.mp3");
            // Both outcomes are recorded, so a count of two errors and nothing else proves neither
            // download succeeded.
            List<Intent> errors = record(DOWNLOADER + "ERROR", DOWNLOADER + "DOWNLOADED");

            // The two downloads are queued one after another, so their errors arrive in this
            // order.
            cache.downloadFile(page);
            cache.downloadFile(missing);
            host.settle();

            assertEquals(2, errors.size());
            // A 200 answer is still refused when its type is text/html.
            assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
            // Unregistered paths get 404 from LoopbackServer.
            assertTrue(errors.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
            for (String url : new String[]{page, missing}) {
                assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
                assertFalse(cache.isInCache(url));
                assertFalse(new File(cache.getCachePath(url)).exists());
                // A failed download leaves neither the final file nor its ".part" file.
                assertFalse(new File(cache.getCachePath(url) + ".part").exists());
            }
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void progressComesByTheThresholdAndShowsInTheNotification() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // 5 MiB is 5242880 bytes.
            int size = 5 * 1024 * 1024;
            String url = server.serve("/tracks/long.mp3", 200, "audio/mpeg", new byte[size]);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Long> progress = new ArrayList<>();
            List<String> shown = new ArrayList<>();
            // Registered after the cache service's receiver, so the notification is already updated.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    progress.add(intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1));
                    Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }, filter(DOWNLOADER + "PROGRESS"));

            cache.downloadFile(url);
            host.await(() -> cache.isInCache(url));

            // With a 2 MiB threshold (2097152) and a 5 MiB body, reports come at about 2 MiB,
            // about 4 MiB and the final 5242880: three in all.
            int threshold = 2 * 1024 * 1024;
            assertEquals(3, progress.size());
            assertTrue(progress.get(0) >= threshold);
            assertTrue(progress.get(1) - progress.get(0) >= threshold);
            assertEquals(size, (long) progress.get(2));
            String name = new File(cache.getCachePath(url)).getName();
            // The second report's notification shows the file name and bytes done over total, as
            // in "name 4194304/5242880" if that report came exactly at 4 MiB.
            assertEquals(name + " " + progress.get(1) + "/" + size, shown.get(1));
        }
    }

    @Test
    public void aCancelForAnotherTrackOrOlderThanTheDownloadLeavesItRunning() throws Exception {
        try (HeldServer held = new HeldServer()) {
            String url = held.url("/tracks/slow.mp3");
            // The destination is passed as the TO_PATH extra, so this download bypasses the cache
            // service's own path.
            File dest = new File(host.app.getFilesDir(), "slow.mp3");
            List<Intent> outcomes = record(DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR");
            FileDownloader downloader = host.service(FileDownloader.class);

            // A null action starts a plain download, stamped with timestamp 1000.
            downloader.onStartCommand(downloaderIntent(null, url, 1000).putExtra(PREFIX + "extra.TO_PATH", dest.getPath()), 0, 1);
            held.awaitRequest();
            // Three cancels that must not match: a different url (extra query), an empty url, and
            // the same url with timestamp 999, older than the download's 1000.
            downloader.onStartCommand(downloaderIntent("CANCEL", url + "?other", 1000), 0, 2);
            downloader.onStartCommand(downloaderIntent("CANCEL", "", 1000), 0, 3);
            downloader.onStartCommand(downloaderIntent("CANCEL", url, 999), 0, 4);
            held.release();
            host.settle();

            // Only one outcome broadcast arrives, and it is DOWNLOADED with all 4096 body bytes
            // written.
            assertEquals(1, outcomes.size());
            assertEquals(DOWNLOADER + "DOWNLOADED", outcomes.get(0).getAction());
            assertEquals(HeldServer.BODY.length, dest.length());
        }
    }

    /**
     * Saves a list of remote tracks where the screen's LOAD finds it fresh, then opens the screen.
     */
    private void openScreen(String... urls) throws IOException {
        // Every track is remote and titled "Track i"; the titles array fills both text columns
        // passed to expand.
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        new Playlist.PlaylistBuilder(host.app);
        Playlist list = new Playlist.PlaylistExpander(Audio481743.class.getName(), "Downloads")
                .expand(urls, titles, titles, types).build();
        // The key is set before saving, so it is written into the saved file.
        list.key = "Audio481743/playlist_913268_651113_481743";
        new Playlist.PlaylistLoader(list).save(host.app, "Audio481743_playlist.json");
        // setup takes the screen through create, start and resume; the settle then lets its
        // startup requests finish.
        controller = Robolectric.buildActivity(Audio481743.class).setup();
        screen = controller.get();
        host.settle();
    }

    private void select(int group, int position) {
        // The item id carries the row position and the group id the action, which is what
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String rowStatus(int position) {
        // Delegates to PlaybackTest.rowStatus, which scrolls the row into view first.
        return PlaybackTest.rowStatus(host, screen, position);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches an intent only if every category of the intent is in the filter.
        // Broadcasts with no category or only CATEGORY_DEFAULT both match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private List<Intent> record(String... actions) {
        // The list fills as broadcasts arrive; the receiver stays registered for the rest of the
        // test.
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter(actions));
        return intents;
    }

    private Intent downloaderIntent(String action, String url, long timestamp) {
        // A null action leaves the intent actionless, which is how a plain download is started;
        // otherwise it becomes the full name, such as PREFIX + "FileDownloader.action.CANCEL".
        Intent intent = new Intent(action == null ? null : PREFIX + "FileDownloader.action." + action, null,
                host.app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
        return intent;
    }

    /**
     * Serves a track's first half at once and holds the rest until release(), so that a download
     * is still running while the test acts.
     */
    private static final class HeldServer implements AutoCloseable {
        /**
         * 4096 zero bytes: 2048 are sent at once and 2048 after release.
         */
        static final byte[] BODY = new byte[4096];

        private final HttpServer server;
        private final CountDownLatch requested = new CountDownLatch(1);
        private final CountDownLatch released = new CountDownLatch(1);

        HeldServer() throws IOException {
            // Port 0 takes a free port; the backlog of 0 leaves the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared up front, so the client keeps waiting for the second
                // half.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY, 0, BODY.length / 2);
                    // Flushing before the count-down ensures the first half has gone out when
                    // awaitRequest returns.
                    out.flush();
                    requested.countDown();
                    // The wait ends after 20 s even without release, and the second half is
                    // written either way, so the handler thread cannot hang forever.
                    released.await(20, TimeUnit.SECONDS);
                    out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void awaitRequest() throws InterruptedException {
            // Fails the test if no request arrives within 20 s.
            assertTrue(requested.await(20, TimeUnit.SECONDS));
        }

        void release() {
            released.countDown();
        }

        @Override
        public void close() {
            // Releasing any held handler before stopping lets it finish rather than block the
            // stop.
            released.countDown();
            server.stop(0);
        }
    }
}
