/*
 * Plays the playlist screen's own track list and checks what the service plays and what the screen
 * shows. Each test builds its own AppHost before launch, since there is no @Before. launch opens
 * the screen and then fetches the AudioService. click, tapRow and elapse each settle the host
 * after acting, so assertions see the screen's updates. row and rowStatus are static so
 * DownloadTest can read row text too.
 */
package com.mivorio.dev651113.app913268;

import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY;
import static com.mivorio.dev651113.app913268.PlaylistAdapter.GROUP_RESTART;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the playlist screen, as a user runs it: the list is the screen's own (assets
 * morning_walk, evening_rain, a live stream, then harbour_bells and the remote city_night from the
 * bundled M3U).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    /**
     * Set by launch, or directly by a test that needs the service before the screen opens.
     */
    private AudioService service;

    private Audio481743 launch(Intent intent) {
        // The intent may be null for a plain launch; setup runs create, start and resume.
        Audio481743 screen = Robolectric.buildActivity(Audio481743.class, intent).setup().get();
        host.settle();
        service = host.service(AudioService.class);
        return screen;
    }

    private void elapse(long millis) {
        // Advances the main looper's clock, running whatever was scheduled in that time, then
        // settles background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static String text(Audio481743 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio481743 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }


    private void click(Audio481743 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The row at that position, scrolled into view.
     */
    static View row(AppHost host, Audio481743 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Off-screen rows have no view holder, so the row is scrolled to and laid out before the
        // lookup.
        list.scrollToPosition(position);
        host.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowStatus(AppHost host, Audio481743 screen, int position) {
        return ((TextView) row(host, screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    private void tapRow(Audio481743 screen, int position) {
        row(host, screen, position).performClick();
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        host = new AppHost();
        Audio481743 screen = launch(null);

        tapRow(screen, 1);
        // 65.5 s after the tap, a label refreshed each second can read 1:04 or 1:05.
        elapse(65500);

        assertTrue(service.isPlaying());
        assertEquals("Evening Rain", service.getCurrentItem().title);
        assertEquals("Evening Rain", text(screen, R.id.track_title));
        // The label is polled once a second.
        assertTrue(text(screen, R.id.time_current).matches("1:0[45]"));
        assertEquals("3:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
    }

    @Test
    public void aFreshLaunchPlaysTheFirstTrack() {
        host = new AppHost();
        Audio481743 screen = launch(null);

        assertTrue(service.isPlaying());
        assertEquals("Morning Walk", text(screen, R.id.track_title));
    }

    @Test
    public void aLaunchWithAutoPlayTrackPlaysThatTrackAndARecreationDoesNotPlayAgain() {
        host = new AppHost();
        ActivityController<Audio481743> controller = Robolectric.buildActivity(Audio481743.class,
                new Intent().putExtra("AutoPlayTrack", 3)).setup();
        host.settle();
        service = host.service(AudioService.class);
        assertEquals("Harbour Bells", service.getCurrentItem().title);

        elapse(10000);
        controller.recreate();
        host.settle();

        assertEquals("Harbour Bells", service.getCurrentItem().title);
        // A position of 10 s or more after recreation shows the track kept going instead of
        // starting over.
        assertTrue(service.getPosition() >= 10000);
        assertEquals("Harbour Bells", text(controller.get(), R.id.track_title));
    }

    @Test
    public void theNotificationReopensTheScreenOnThePlayingTrack() {
        host = new AppHost();
        Audio481743 screen = launch(null);
        tapRow(screen, 1);
        elapse(10000);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is what would reopen the screen; it is launched below
        // as a fresh screen.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio481743.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        Audio481743 reopened = launch(reopen);
        assertEquals("Evening Rain", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= 10000);
        assertEquals("Evening Rain", text(reopened, R.id.track_title));
        assertTrue(shown(reopened, R.id.pause));
    }

    @Test
    public void theButtonsMoveThroughTheListSeekPauseAndStop() {
        host = new AppHost();
        Audio481743 screen = launch(null);

        // Prev on the first track stays there and does not wrap to the end.
        click(screen, R.id.prev);
        assertEquals("Morning Walk", service.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Evening Rain", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Walk", text(screen, R.id.track_title));
        assertEquals("Playing", rowStatus(host, screen, 0));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 60000 ms, which moves both the label and the
        // player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals("1:00", text(screen, R.id.time_current));
        assertEquals(60, service.getPosition() / 1000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(host, screen, 0));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // While paused the time label blinks: its visibility differs between two points 500 ms
        // apart.
        elapse(500);
        boolean first = shown(screen, R.id.time_current);
        elapse(500);
        assertTrue(first != shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Playing", rowStatus(host, screen, 0));
        assertEquals(60, service.getPosition() / 1000);
        // After resuming, the label stays shown.
        elapse(1500);
        assertTrue(shown(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));

        // Stop clears the title and zeroes the label, and leaves the play button shown.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void aTrackStartsWhereItWasStoppedUntilItIsRestarted() {
        host = new AppHost();
        Audio481743 screen = launch(null);
        elapse(30000);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();

        tapRow(screen, 0);
        // The track resumes at or past the 30 s where it stopped.
        assertTrue(service.getPosition() >= 30000);

        RoboMenuItem restart = new RoboMenuItem(0);
        restart.setGroupId(GROUP_RESTART);
        screen.onContextItemSelected(restart);
        host.settle();
        assertTrue(service.getPosition() < 1000);
        assertEquals("0:00", text(screen, R.id.time_current));

        elapse(5000);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        // Restart while stopped also clears the saved position, so the next tap starts from the
        // top.
        screen.onContextItemSelected(restart);
        host.settle();
        tapRow(screen, 0);
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        host = new AppHost();
        // Robolectric's media player throws this IOException when given that url, which is row 4,
        // City Night.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.org/audio/city_night.mp3"),
                new IOException("unreachable"));
        Audio481743 screen = launch(null);

        tapRow(screen, 4);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play City Night", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void whileTheServicePlaysAnotherListTheScreenShowsNoTrack() {
        host = new AppHost();
        service = host.service(AudioService.class);
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(
                new String[] {"http://127.0.0.1/other.mp3"}, new String[] {"Other"},
                new String[] {""}, new String[] {"remote"}).build();
        // The service already plays another list before the screen opens.
        service.setPlaylist(other);
        host.settle();
        Audio481743 screen = launch(null);

        assertEquals("Other", service.getCurrentItem().title);
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        elapse(5000);
        // None of the screen's tracks plays, so the label stays at 0:00 as time passes.
        assertEquals("0:00", text(screen, R.id.time_current));
        tapRow(screen, 1);
        assertEquals("Evening Rain", service.getCurrentItem().title);
        assertEquals("Evening Rain", text(screen, R.id.track_title));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndAnotherRemoteTrackStreams() throws IOException {
        host = new AppHost();
        try (LoopbackServer server = new LoopbackServer()) {
            String song = server.serve("/song.mp3", 200, "audio/mpeg", new byte[2048]);
            String other = server.serve("/other.mp3", 200, "audio/mpeg", new byte[2048]);
            Playlist saved = new Playlist.PlaylistExpander(Audio481743.class.getName(), "Saved").expand(
                    new String[] {song, other}, new String[] {"Song", "Other"}, new String[2],
                    new String[] {"remote", "remote"}).build();
            new Playlist.PlaylistLoader(saved).save(host.app, "Audio481743_playlist.json");
            Audio481743 screen = launch(null);
            assertTrue(service.isStreaming());

            RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
            downloadAndPlay.setGroupId(GROUP_DOWNLOAD_AND_PLAY);
            screen.onContextItemSelected(downloadAndPlay);
            // The download has to finish before Other plays, so this waits on both conditions.
            host.await(() -> service.isPlaying() && "Other".equals(service.getCurrentItem().title));

            assertFalse(service.isStreaming());
            assertEquals("Other", text(screen, R.id.track_title));
        }
    }

    @Test
    public void aRefreshWhilePlayingKeepsThePlayingTracksPlace() {
        host = new AppHost();
        Audio481743 screen = launch(null);
        tapRow(screen, 1);

        // Refreshing while row 1 plays keeps its index, so next goes to row 2, the live stream.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        click(screen, R.id.next);

        assertEquals("Example Radio", service.getCurrentItem().title);
    }
}
