/*
 * Lives on the main thread, through binding and start commands. A start command or setPlaylist
 * chooses a track, play() picks its source and calls prepareAsync, and onPrepared starts playback,
 * restores the saved position and goes foreground. Every state change goes through setState, which
 * updates the playlist and broadcasts the new state. Positions are saved in AudioCacheService's
 * records on pause, stop and completion; a list handed over by a playlist manager arrives through
 * onPlaylistLoaded.
 */
package com.mivorio.dev651113.app913268;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: a local asset, the cached copy of a remote track, or the
 * remote url itself. Screens bind it, hand it their list and send it the actions below; it tells
 * them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev651113.app913268.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * Used for startForeground in onPrepared; stop and fail remove the notification again.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, which the playlist managers' calls reach. Used on the main thread only.
     */
    private static AudioService running;

    /**
     * The track a PLAY without a track index plays, and the one setPlaylist plays when autoplay
     * is on.
     */
    int startTrack;
    /**
     * On in a new service, so the first list a screen hands over starts playing (the screen's
     * autoplay of a fresh launch waits for that); screens turn it off once they have a list.
     */
    private boolean autoPlay = true;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Changed only through setState, which keeps playlist.playbackState in step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A download-and-play request for a list this service does not hold: it plays once the list's
     * manager has loaded it.
     */
    private String pendingPlaylistId;
    /**
     * Read only when the list with pendingPlaylistId arrives.
     */
    private int pendingTrack;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * cacheService stays null until the bind completes, so every use checks it and falls back to
     * no cache and position 0.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is only ever a LocalBinder, and serviceRef gives the AudioCacheService
            // instance.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A manager has loaded a list: the running service takes it when it holds a list with the
     * same id, or is waiting for it. Managers call this on their worker thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because running and the fields updatePlaylist touches are used
        // only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((running != null) && (playlist != null)) {
                    running.updatePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A manager hands out this expanded list; handled as a load.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * A list with tracks and the same id replaces the one held, keeping the current track and
     * the playback state.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        // A waited-for list is taken whatever the current list is, and its pending track plays.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrack);
        } else if ((playlist != null) && (playlist != newPlaylist) && playlist.hasSameId(newPlaylist)
                && (newPlaylist.size() > 0)) {
            // When the current item is not in the new list, the new list keeps its own current
            // index.
            int index = (currentItem != null) ? newPlaylist.indexOf(currentItem) : -1;
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }

            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A new form of the list held (the same id, no current track, as after a refresh) takes the
     * current track's place in it, so next and the end of the track go on from there.
     */
    void setPlaylist(Playlist playlist) {
        // Only a new form of the same list with no valid current index takes the current track's
        // position; a different list keeps its own index.
        if ((playlist != null) && playlist.hasSameId(this.playlist) && (currentItem != null)
                && !playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(playlist.indexOf(currentItem));
        }

        this.playlist = playlist;
        if (autoPlay && (playlist != null)) {
            // Cleared before play, so only the first list a screen hands over starts playing.
            autoPlay = false;
            play(startTrack);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while the current track comes from its remote url rather than a file.
     */
    boolean isStreaming() {
        return streaming && (player != null);
    }

    boolean hasTrack() {
        return player != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /**
     * -1 while nothing is prepared.
     */
    int getPosition() {
        // Checking the state first means player is never touched while it is null or still
        // preparing.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while nothing is prepared, and for a live stream.
     */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the position the player reports
            // afterwards.
            broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Repeat mode lives on the list, so without a list it is dropped and getRepeatMode reports
        // OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed, and it stays up for as long as this
        // service is bound to it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop comes before unbinding, while cacheService is still set, so the current position is
        // saved.
        stop();
        unbindService(cacheConnection);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that refers to this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no index extra, startTrack is played.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startTrack);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A list id that differs from the list held, or any id when no list is held, starts
            // the load-then-play path; a matching or missing id plays at once.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Download and play from a screen whose list this service does not hold: its
                // manager loads the list, and updatePlaylist plays the track.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrack = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the wait so that no later list is played
                        // unexpectedly.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && (playlist != null)) {
            // previous and advance return -1 when there is nothing to move to, and then nothing
            // changes.
            int index = playlist.previous();
            if (index != -1) {
                play(index);
            }
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (index != -1) {
                play(index);
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the list from its kept position, or resumes it when it is the paused one.
     */
    private void play(int index) {
        if ((playlist == null) || !playlist.isPlayable(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // The same paused track resumes where it stopped instead of being prepared again.
        if (isPaused() && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // stop saves the old track's position and releases its player before a new one is built.
        stop();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy wins only when the file really exists; otherwise a local asset is
            // opened, and anything else is streamed from its uri.
            String cachedPath = (cacheService != null) && cacheService.isInCache(item.uri)
                    ? cacheService.getCachePath(item.uri) : "";
            streaming = false;
            if ((cachedPath.length() > 0) && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isLocal()) {
                // With folder "rock" and uri "a.mp3" the asset is "rock/a.mp3"; an empty folder
                // uses the uri as it is.
                String name = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closing the descriptor after setDataSource is fine, because the player has
                // already taken what it needs from it.
                descriptor.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }

            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED")
                    .putExtra(EXTRA_TRACK_INDEX, index));
            broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
            // Preparation finishes in onPrepared, or in onError if it fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * A pause while the track is still preparing stops that slow start.
     */
    private void pause() {
        if (isPlaying()) {
            player.pause();
            // The pause position is saved so that a later play of this track can resume there.
            keepPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (isPreparing()) {
            // Stopping during Preparing releases the player that was still loading.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            // The position is read only in Playing or Paused; before that the player has no valid
            // position.
            if (isPlaying() || isPaused()) {
                keepPosition(player.getCurrentPosition());
            }

            player.release();
            player = null;
            setState(PlaybackState.Stopped);
            stopForeground(true);
        }
    }

    /**
     * The position goes into the track's cache record, where play picks it up again.
     */
    private void keepPosition(int position) {
        if ((cacheService != null) && (currentItem != null)) {
            cacheService.setPlaybackPosition(currentItem.uri, position);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void fail(AudioItem item) {
        if (player != null) {
            player.release();
            player = null;
        }

        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The saved position is used only when it falls inside the track: 30000 ms in a 200000 ms
        // track seeks there, while 0 or anything at or past the end starts from the beginning.
        int position = (cacheService != null) ? cacheService.getItem(currentItem.uri).position : 0;
        if ((position > 0) && (position < mediaPlayer.getDuration())) {
            mediaPlayer.seekTo(position);
        }

        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // The service goes foreground only once playback actually starts.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * A finished track starts from the beginning next time; the list's repeat and shuffle modes
     * pick the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        keepPosition(0);
        int index = playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        if (index != -1) {
            // Releasing and clearing the player first means play's stop() skips saving a position,
            // so the 0 just saved stays, and no Stopped state is sent between tracks.
            player.release();
            player = null;
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Tapping the notification reopens the playlist's screen, whose class name is the list's id.
     */
    private Notification buildNotification() {
        // Built only from onPrepared, when a list is set, because playlist.id is used directly.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
