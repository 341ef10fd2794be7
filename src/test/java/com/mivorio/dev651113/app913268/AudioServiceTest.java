/*
 * Robolectric tests that start AudioService through a fresh AppHost and drive it only with start
 * intents, then read its state, current item and playlist. Playlists are built with
 * PlaylistExpander from loopback URLs that the host's MediaPlayer never fetches. The end of a
 * track is reached by moving the main clock forward by the three minutes every source reports.
 * Each send settles the host, so every intent and the work it starts are done before the next
 * step.
 */
package com.mivorio.dev651113.app913268;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The service's own rules, driven by the intents the screens send it: what follows the end of a
 * track, next and previous at the ends of the list, pause, errors, and lists its managers load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The extra that names which list entry a play intent starts.
     */
    private static final String TRACK_INDEX = "com.mivorio.dev651113.app913268.extra.TRACK_INDEX";

    private AppHost host;
    private AudioService service;

    @Before
    public void startService() {
        host = new AppHost();
        service = host.service(AudioService.class);
        service.setAutoPlay(false);
        // Settles the service's own start-up before a test sends anything.
        host.settle();
    }

    /**
     * Remote tracks on the loopback address; the host's MediaPlayer never fetches them.
     */
    private static Playlist list(String id, String... titles) {
        String[] uris = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            uris[i] = "http://127.0.0.1/" + titles[i] + ".mp3";
            types[i] = "remote";
        }

        return new Playlist.PlaylistExpander(id, id).expand(uris, titles, new String[titles.length], types).build();
    }

    private void send(String action, int track) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(TRACK_INDEX, track));
        host.settle();
    }

    private void send(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.settle();
    }

    private void endTrack() {
        // Moving the clock forward by the track's length makes the player reach its end; settle
        // then runs whatever the service does next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        host.settle();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void atTheEndOfATrackItGoesOnByTheListsModes() {
        Playlist playlist = list("list", "a", "b", "c");
        service.setPlaylist(playlist);
        // Playing index 1 starts b, so b's end moves on to c, and c's end with repeat off stops
        // everything.
        send(service.getPlayAction(), 1);
        endTrack();
        assertEquals("c", playing());
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A position and duration of -1 show that no track is held after the stop.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From c, the last entry, ALL_TRACKS wraps round to a.
        send(service.getPlayAction(), 2);
        endTrack();
        assertEquals("a", playing());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays a, where the end would otherwise move on to b.
        endTrack();
        assertEquals("a", playing());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Three track ends after the shuffle visit three different titles, then the list stops as
        // it does with repeat off.
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playing());
            endTrack();
        }

        assertEquals(3, played.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessTheListRepeats() {
        Playlist playlist = list("list", "a", "b");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Previous at the first entry and next at the last both keep the same track, which goes on
        // playing.
        send(service.getPrevAction());
        assertEquals("a", playing());
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals("b", playing());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS both ends wrap: next from b gives a, and previous from a gives b.
        send(service.getNextAction());
        assertEquals("a", playing());
        send(service.getPrevAction());
        assertEquals("b", playing());
    }

    @Test
    public void pauseKeepsThePlaceAndAPauseWhilePreparingStopsTheStart() {
        service.setPlaylist(list("list", "a"));
        send(service.getPlayAction(), 0);
        // Twenty seconds of playing pass on the main clock before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // The pause saves the place in the cache service's record for the track, read here in
        // whole seconds.
        assertEquals(20, host.service(AudioCacheService.class).getItem("http://127.0.0.1/a.mp3").position / 1000);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Playing the same index again resumes from the saved 20 seconds.
        assertEquals(20, service.getPosition() / 1000);

        send(service.getStopAction());
        // The host prepares a track once the intents before it are handled: the pause comes first.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class).putExtra(TRACK_INDEX, 0));
        send(service.getPauseAction());
        // The start never got to play, so the state is Stopped rather than Paused.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // An array, so the anonymous receiver can store the message.
        final String[] error = new String[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE");
            }
        }, new IntentFilter("com.mivorio.dev651113.app913268.broadcast.ERROR"));
        // A file entry whose path does not exist, so opening it fails.
        Playlist playlist = new Playlist.PlaylistExpander("list", "list").expand(new String[] {"missing.mp3"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"file"}).build();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // The broadcast message names the entry by its title.
        assertEquals("Unable to play Missing", error[0]);
    }

    @Test
    public void aListWithTheSameIdFromItsManagerReplacesTheOneHeld() throws IOException {
        String id = Audio481743.class.getName();
        service.setPlaylist(list(id, "a", "b"));
        send(service.getPlayAction(), 1);
        // The saved list puts new in front, which moves b from index 1 to index 2.
        new Playlist.PlaylistLoader(list(id, "new", "a", "b")).save(host.app, "Audio481743_playlist.json");

        // The load is asked for with the intent that Audio481743_PlaylistManager builds.
        host.app.startService(Audio481743_PlaylistManager.createLoadIntent(host.app, "Audio481743_playlist.json"));
        host.settle();

        Playlist held = service.getPlaylist();
        assertEquals("new", held.getItem(0).title);
        // The replacement keeps b playing at its new index 2 and keeps the playing state.
        assertEquals(2, held.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, held.playbackState);
        assertEquals("b", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAListNotHeldLoadsItThroughItsManagerFirst() throws IOException {
        String id = Audio481743.class.getName();
        service.setPlaylist(list("other", "x"));
        new Playlist.PlaylistLoader(list(id, "a", "b")).save(host.app, "Audio481743_playlist.json");
        // The service gets only this PendingIntent to load the list it does not hold.
        PendingIntent load = PendingIntent.getService(host.app, 1,
                Audio481743_PlaylistManager.createLoadIntent(host.app, "Audio481743_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE);

        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(TRACK_INDEX, 1)
                .putExtra("com.mivorio.dev651113.app913268.extra.PLAYLIST_ID", id)
                .putExtra("com.mivorio.dev651113.app913268.extra.PLAYLIST_LOAD_INTENT", load));
        host.settle();

        assertEquals(id, service.getPlaylist().id);
        // After loading, index 1 of the new list is b, and as a remote URI it streams.
        assertEquals("b", playing());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }
}
