/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, downloads through
 * a bound AudioCacheService, and track details through a dialog fed by background lookups. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves a
 * manager-backed list and releases all of them. The list is built from resource arrays. When it is
 * expandable it comes instead from a playlist manager service, whose broadcasts replace the
 * playlist field and push it to the player. Buttons, rows and menus send action intents to the
 * player, shuffle and repeat modes persist in shared preferences, and CacheSyncTask keeps the
 * rows' cache records current.
 */
package com.mivorio.dev651113.app913268;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the control bar's buttons and as the playlist adapter's row-click
 * and row-context-menu listener. Taps on rows end in onItemClick, and long presses end in
 * onCreateItemContextMenu, whose entries come back through onContextItemSelected.
 */
public class Audio481743 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the menu.
     */
    private boolean shareIconEnabled = true;
    /**
     * Gates both the Share entry added to a row's context menu and the handling of that entry in
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The refresh action item, kept so showRefreshProgress and hideRefreshProgress can expand and
     * collapse its action view. It is null before the menu is built, and also when
     * onCreateOptionsMenu removed the item because needRefresh was false.
     */
    private MenuItem refreshItem = null;
    /**
     * Whether the track-info dialog is open. showTrackInfo sets it, and the dialog's OK and cancel
     * listeners clear it. It is saved across recreation so that onCreate asks the playlist manager
     * for a max age of 0 while the dialog is open.
     */
    boolean showingTrackInfo;
    /**
     * The text shown by the track-info dialog. setTrackInfo fills these fields,
     * updateTrackInfoViews copies them into the views and hides each row whose field is empty, and
     * onSaveInstanceState and onCreate carry them over a recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of the track-info dialog, created in onCreateDialog. Until then
     * updateTrackInfoViews has nothing to fill and onSaveInstanceState cannot read its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Found lazily by id and dropped in onStop; progressRunnable stops rescheduling itself once
     * this is null.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView titleView = null;
    /**
     * Set from the local binder in onServiceConnected and cleared in onDestroy. A disconnect
     * leaves the reference in place and only clears serviceBound.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Set when bindService is issued, so onStart does not bind a second time while a connection is
     * still pending. It stays set after the connection arrives, and only onStop clears it together
     * with serviceBound.
     */
    private boolean serviceBinding = false;
    private TextView totalTimeView = null;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * still showing instead of queueing another.
     */
    private Toast toast = null;
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    /**
     * Gate the ringtone, notification-sound and alarm entries of a row's context menu and the
     * handling of each in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Request codes 1, 2 and 3 pick the sound type. They serve both as runtime-permission request
     * codes and as the value kept in pendingRequestCode. So the storage step, the write-settings
     * round trip and onRequestPermissionsResult all map 2 to TYPE_NOTIFICATION, for example.
     */
    private static final int REQUEST_ENABLE_RINGTONE_MENU = 1;
    private static final int REQUEST_ENABLE_NOTIFICATION_MENU = REQUEST_ENABLE_RINGTONE_MENU + 1;
    private static final int REQUEST_ENABLE_ALARM_MENU = REQUEST_ENABLE_NOTIFICATION_MENU + 1;
    /**
     * Request code of the system write-settings screen; onActivityResult resumes the pending sound
     * request when it sees this code.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. 2 is the finished track-info dialog, and 3 is the progress dialog whose
     * preparation starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the ones from 11 upward come from the list rows.
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each entry added in onCreateItemContextMenu uses the row position as its menu item id.
     * onContextItemSelected therefore reads the track index back from getItemId and dispatches on
     * the group.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_BUTTON = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Receivers are created and registered in onStart only while null, and onStop unregisters and
     * nulls them, so each start registers each one once.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The bound cache service, and the same object seen through its AudioCacheControl side, which
     * startCacheSync hands to the list adapter. onStop nulls cacheService and a disconnect nulls
     * cacheControl.
     */
    private AudioCacheService cacheService = null;
    private AudioCacheControl cacheControl = null;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one running cache sync; startCacheSync cancels it before starting a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Accent color from the toolbar swatch, painted as the music-control bar's background.
     */
    private int toolbarColor;
    /**
     * Bind flags of the cache service, kept the same way as serviceBound and serviceBinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation. refreshPlaybackUi and the receivers compare it with the no_track string to
     * decide whether a title may be replaced.
     */
    private String statusText = null;
    /**
     * Each tick flips the current-time label between visible and invisible. This is the blinking
     * shown while paused. stopBlink puts the label back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it again, giving one on-off cycle per two ticks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read only when the runnable above runs, so declaring it after the runnable does not matter.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posts through it run on the
     * UI thread. showTrackInfo and the fallbacks in onPrepareDialog use it to reach the dialogs
     * from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * applyThemeColors overwrites both from the toolbar theme. The shuffle and repeat indicators
     * show tintColor in their off state and normalColor when shuffle or a repeat mode is on.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;
    /**
     * -1 means not read yet; onCreate then takes it from AppInfo, and the share fallbacks pass it
     * to AppInfo.getName.
     */
    int accentColor = -1;
    private int displayRotation = -1;
    /**
     * Carry a sound request through the permission steps, with -1 meaning none.
     * requestStoragePermission or requestWriteSettingsPermission sets them, and onActivityResult
     * and onRequestPermissionsResult read them back. Every path resets them at its end, including
     * a declined or cancelled dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text of one item: the title, the present tags in parentheses, then the uri,
     * all wrapped by the listening_to string. With title Song, no album, artist Band, year 1999
     * and uri a.mp3, the inner text is "Song (Band, 1999) a.mp3". An item without a title yields
     * only its uri. A null item, or one with neither title nor uri, yields an empty string, which
     * callers replace with the app name.
     */
    private String describeItem(AudioItem item) {
        String sResult = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                sResult = title;
                // The parentheses appear only when at least one tag is present; the tags then
                // follow in the order album, artist, year, separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    sResult += " (";
                    if (hasAlbum) {
                        sResult += album;
                        if (hasArtist) {
                            sResult += ", " + artist;
                        }

                        if (hasYear) {
                            sResult += ", " + year;
                        }
                    } else if (hasArtist) {
                        sResult += artist;
                        if (hasYear) {
                            sResult += ", " + year;
                        }
                    } else if (hasYear) {
                        sResult += year;
                    }

                    sResult += ")";
                }

                if (item.hasUri()) {
                    if (sResult.length() > 0) {
                        sResult += " ";
                    }

                    sResult += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    sResult = item.uri;
                }
            }
        }

        // An empty description stays empty rather than becoming the bare listening_to string, so
        // callers can test its length.
        return (sResult.length() > 0) ? getString(R.string.listening_to, sResult) : "";
    }


    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshList sees it first with both the list and the player present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player. Once it is bound, the UI is brought up to date, and blinking
     * resumes if the service is paused on this list. The two sides then settle on one playlist,
     * and a pending autoplay is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player on this list shows the blinking current time right away, not only
            // after the next state broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty list that isSameAs this one, the screen
                // adopts the service's instance, so both share one object and its current index,
                // and the adapter is switched to it. An empty or missing service list is replaced
                // by the screen's list. A different non-empty list is left in the service.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific autoplay track wins over the plain first-launch autoplay. Each flag
                // is cleared once acted on, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its reference and serviceBinding is untouched, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. After it connects, the service is given its working file
     * and the screen's saved cache file, then the rows are synced with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheControl = cacheService;
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            // These two calls come before startCacheSync so the first sync runs against the files
            // they set up; startCacheSync does nothing until the playlist and adapter exist as
            // well.
            cacheService.loadIfNotFound("Audio481743_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheService keeps its reference here; only onStop nulls it.
            cacheControl = null;
        }
    };
    /**
     * Polls the player once a second while it plays: the seek bar and current-time label follow
     * getPosition, and a position of -1 shows 0:00. It reschedules itself only while isPlaying is
     * true and the seek bar exists. A pause, a stop or onStop therefore ends the loop, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(position);
                }

                setCurrentTime(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flags kept across recreation. progressPending records a refresh-progress request made before
     * the menu existed, and needRefresh keeps the refresh action in the menu. playlistExpandable
     * says the list comes from the playlist manager rather than straight from resources.
     */
    private boolean progressPending;
    /**
     * True on a fresh launch not opened from the notification. The first track is then played once
     * both the list and the player are ready, and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Uri of a live stream that answered with something other than a status page, filled by the
     * stream callback; onPrepareDialog skips the probe for that uri. volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup and its item. The progress dialog's cancel listener and onDestroy cancel
     * the task. pendingItem is saved across recreation, where it also makes onCreate ask for a max
     * age of 0.
     */
    InfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Scroll offset of the track-info dialog's text. onSaveInstanceState reads it from the view,
     * updateTrackInfoViews scrolls back to it, and a newly filled dialog starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * First step of a sound request once writing settings is allowed. It records the code and
     * track, then acts at once when storage permission is already granted. Otherwise it asks for
     * the permission, showing an explanation first when the platform says one is due. The answer
     * reaches onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener. OK asks for the
                                // permission with the recorded code, while Cancel drops the
                                // pending request, as dismissing the dialog does through the
                                // cancel listener.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio481743.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped to a sound type and
            // applied now; any other code does nothing.
            switch (requestCode) {
                case REQUEST_ENABLE_RINGTONE_MENU:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ENABLE_NOTIFICATION_MENU:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ENABLE_ALARM_MENU:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes one day, or 0 while track info is open or pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. A status other than the object
     * StreamStatus.empty() returns, compared by reference, adds the stream's name under the title.
     * It also builds a five-line block: online or offline, current listeners out of the limit,
     * peak listeners, maximum listeners, and the bitrate. Artist, album and year are cleared, and
     * the description is the item's own.
     */
    private void setTrackInfo(AudioItem item, StreamStatus result) {
        String sShoutcast;
        if ((result != null) && (result != StreamStatus.empty())) {
            String newline = System.getProperty("line.separator");
            // With title Radio and stream name Jazz, the title becomes Radio, a blank line, then
            // Jazz; an empty name leaves the title alone.
            if (result.getName().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getName();
            } else {
                trackInfoTitle = item.title;
            }

            String sOnline = getString(result.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + newline;

            String sListeners = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.listenerLimit) + newline;

            String sPeakListeners = getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + newline;

            String sMaxListeners = getString(R.string.metadata_max_listeners,
                    result.maxListeners) + newline;

            String sBitrate = getString(R.string.metadata_bitrate,
                    result.bitrate);

            sShoutcast = sOnline + sListeners + sPeakListeners + sMaxListeners + sBitrate;
        } else {
            trackInfoTitle = item.title;
            sShoutcast = "";
        }

        trackInfoShoutcast = sShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup ends. The pending task is dropped at once. The rest is posted to the UI
     * thread, where the progress dialog is removed, the fields are filled, the scroll offset is
     * reset and the track-info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stream probe's callback: its result goes to showTrackInfo, and a stream that answered
     * with a page that is not a status page is remembered in lastBadHtml. Each screen that
     * extends this one makes its own callbacks.
     */
    StatusPage.Callback createStreamCallback(AudioItem item) {
        return new Audio481743_StreamCallback(this, item);
    }

    /**
     * Shows the tags that a lookup found.
     */
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio481743_TrackInfoCallback(this, item);
    }

    /**
     * Shows the item's own title and description when its asset can't be opened.
     */
    Runnable createAssetFallback(AudioItem item) {
        return new Audio481743_TrackInfoFallback(this, item);
    }

    /**
     * Removes the progress and says that the lookup failed.
     */
    Runnable createFailure() {
        return new Audio481743_TrackInfoFailure(this);
    }

    /**
     * The screen's own playlist manager, its action prefix and its saved file. Each screen that
     * extends this one reaches its own manager through these methods.
     */
    Class<?> getPlaylistManagerClass() {
        return Audio481743_PlaylistManager.class;
    }

    String getPlaylistManagerPrefix() {
        return Audio481743_PlaylistManager.getActionPrefix();
    }

    String getPlaylistFileName() {
        return "Audio481743_playlist.json";
    }

    /**
     * Used by the download-and-play entry to embed a PendingIntent that asks the manager to load
     * this screen's playlist file.
     */
    Intent createPlaylistLoadIntent() {
        return Audio481743_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * Read in onRestart to choose between expanding and loading the list again.
     */
    PlaylistStatus getPlaylistStatus() {
        return Audio481743_PlaylistManager.getStatus(this);
    }

    /**
     * The receiver reads the manager's list here when a result arrives; savePlaylist and
     * expandPlaylist place a list in the manager before sending their requests.
     */
    Playlist getManagerPlaylist() {
        return Audio481743_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist list) {
        Audio481743_PlaylistManager.setCurrentPlaylist(list);
    }

    /**
     * isPlaylistExpanding decides in onCreate whether refresh progress is shown; the other two
     * tell onCreate and onStop whether the manager is already busy.
     */
    boolean isPlaylistExpanding() {
        return Audio481743_PlaylistManager.isExpanding(this);
    }

    boolean isPlaylistLoadingOrExpanding() {
        return Audio481743_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isPlaylistSavingOrExpanding() {
        return Audio481743_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The lookup is over: the progress dialog's cancel listener then finds no task.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled dialog starts at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor, and SHUFFLE keeps the current icon in
     * normalColor; any other mode resets the icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, reshuffling it when the mode is SHUFFLE, and
     * also to the service's list. The service's list is reshuffled only if isContentEqual finds it
     * differs from the screen's list, or the screen has none. The mode is then shown on the
     * indicator and stored under PLAYLIST_MODE, and it is announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean differs = playlist != null ? !servicePlaylist.isContentEqual(playlist) : true;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && differs) {
                servicePlaylist.shuffle();
            }

        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name, and getShuffleMode reads it back with valueOf, so a stored
                // name that matches no constant makes that read throw. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }

        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the screen's list, updates the indicator, and
     * stores the name under REPEAT_MODE for getRepeatMode. The message is shown when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button code; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows when the given flag is true and the
     * player holds this screen's list, and play shows in every other case. Each button is looked
     * up by id on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every live stream
     * is probed.
     */
    private boolean isNewHtml(String uri) {
        boolean bNew = false;
        if ((uri != null) && !uri.equals(lastBadHtml)) {
            bNew = true;
        }

        return bNew;
    }

    /**
     * Shown when writing system settings is not yet allowed. OK opens the platform's
     * write-settings screen for this package under request code 50, and the request continues in
     * onActivityResult. Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev651113.app913268"));
                                startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the player while keeping its place. If the
     * player's list has a different id from the screen's and is not isSameAs the new list, the
     * method returns without touching the player. Otherwise the player's state is copied into the
     * new list before it is set, and with differing ids the current track is carried over first. A
     * player without a list is simply given the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCaches();
                if (!servicePlaylist.hasSameId(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The player's index is kept when it still points at the item being played.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // its uri. If the player plays b.mp3 and only indexOfUri finds it, at 2, the
                    // new list's current index becomes 2. An index the new list reports as
                    // invalid, such as -1, leaves it unchanged.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets normalColor and tintColor and paints the bar's controls. A color of -1 takes the
     * primary color of the toolbar theme; if that theme attribute does not resolve, normalColor
     * keeps its earlier value. tintColor is derived from the same theme, or equals normalColor
     * without one. Buttons, title and times get normalColor, and the shuffle and repeat indicators
     * get tintColor.
     */
    private void applyThemeColors(int navigationBarColor) {
        if (navigationBarColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                navigationBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarStyleId));
                normalColor = navigationBarColor;
            }
        } else {
            normalColor = navigationBarColor;
        }

        tintColor = normalColor;
        int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarStyleId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

    }

    /**
     * From Build.VERSION_CODES.M onward the write-settings grant is a special permission checked
     * with Settings.System.canWrite; below that this returns true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, and that the
     * index gives an item. The item must not be a live stream, and a ringtone also needs
     * telephony. Each failure shows a long toast. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev651113.app913268.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev651113.app913268.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev651113.app913268.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }

    }

    /**
     * Only the three RingtoneManager types used by the sound requests have a name; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * statusText is recorded before the view lookup, so the title is kept for saving even before
     * the control bar's title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Makes position current in the screen's list. Then, if the adapter has an item there and the
     * player is connected, it hands the list to the player and starts it with the play action and
     * TRACK_INDEX. Nothing is sent when the item or the player is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev651113.app913268.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets refreshPlaybackUi take the new track's title,
            // since it replaces the title when titleView is null.
            titleView = null;
            // audioService can still be set while serviceBound is false after a disconnect. In
            // that case the intent is bound again; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch accent of -1 leaves the bar's background alone. The body text color goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int bodyTextColor) {
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Back from the write-settings screen. If the grant is now present and a request is pending,
     * the storage step continues under the saved code and track; without the grant the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Answers the storage request made in requestStoragePermission, taking the track from
     * pendingTrackIndex, which was saved before asking. Only a first result of PERMISSION_GRANTED
     * applies the sound. The pending pair is cleared after every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ENABLE_RINGTONE_MENU: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_ENABLE_NOTIFICATION_MENU: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ENABLE_ALARM_MENU: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the screen: the control bar and its listeners, the list, the restored dialog and
     * progress state, and the autoplay request. The playlist is either built from resources at
     * once or requested from the playlist manager. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481743_activity_title);

        // The control bar is a ViewStub; with an inflated id of NO_ID, the inflated layout keeps
        // its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full layout for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoredTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved lookup item counts like an open dialog,
        // which makes the playlist request below use a max age of 0.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the bar before the player has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress and refresh flags come back so that onCreateOptionsMenu rebuilds the menu
            // as it was.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is only wanted on a fresh launch; a recreation or a launch from the
        // notification leaves the current playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, an expandable list is requested from the manager and the
        // refresh action is kept. Otherwise the list is built from the resource arrays right here
        // and shown.
        if (!isPlaylistLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio481743_track_types, R.array.Audio481743_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 is passed when track info is showing or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same key, source, modes and id on its list, so both ways
                // give this screen's list the same key and id.
                builder.key = "Audio481743/" + "playlist_913268_651113_481743";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio481743_track_files,
                        R.array.Audio481743_track_titles, R.array.Audio481743_track_descriptions, R.array.Audio481743_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is busy with an earlier request, and its broadcast will deliver the
            // list. Only a fresh launch needs to decide expandability here, since a recreation
            // restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio481743_track_types, R.array.Audio481743_track_files);
                needRefresh = playlistExpandable;
            }

            // The menu may not exist yet. showRefreshProgress then only records progressPending, and
            // onCreateOptionsMenu starts the progress later.
            if (isPlaylistExpanding()) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }


    /**
     * Cancels a running lookup with interruption and drops the item and the player reference; the
     * bindings themselves were released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share action is pinned with its icon or removed. The refresh action stays only when
     * needRefresh is set. A progress request made before the menu existed is carried out now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }



    /**
     * Every entry carries the track index as its item id, so -1 belongs to some other menu and
     * goes to super. The group then picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup for pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Without the write-settings grant, the request first goes through
            // requestWriteSettingsPermission, which continues into requestStoragePermission from
            // onActivityResult.
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ENABLE_RINGTONE_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ENABLE_RINGTONE_MENU, trackIndex);
                    }
                }
                return true;
            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ENABLE_NOTIFICATION_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ENABLE_NOTIFICATION_MENU, trackIndex);
                    }
                }
                return true;
            case GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ENABLE_ALARM_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ENABLE_ALARM_MENU, trackIndex);
                    }
                }
                return true;
            // Shares describeItem's text as plain text, or the app name when the item has neither
            // title nor uri.
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String title = describeItem(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // For a remote, non-live item, builds a play intent for AudioService and hands it to
            // the cache download as its autoplay intent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        // Fresh request codes keep the PendingIntents of different downloads
                        // apart. PendingIntents built from equal intents with the same code are
                        // treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev651113.app913268.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev651113.app913268.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYLIST_MANAGER_PREFIX",
                                getPlaylistManagerPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev651113.app913268.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for this screen's playlist
                        // load request.
                        Intent loadIntent = createPlaylistLoadIntent();
                        playIntent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the call directly; otherwise a DOWNLOAD
                        // intent with the autoplay extras starts the service.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev651113.app913268.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        // Download only; the intent path sets AUTOPLAY to false.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev651113.app913268.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev651113.app913268.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case GROUP_PLAY:
            case GROUP_PLAY_BUTTON:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop are sent only when the player holds this screen's list and the index
            // is playable.
            case GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restarting a track that the player holds on this list seeks it to 0 and resets its
            // saved cache position. For a track of another list, only the saved position is reset.
            // The rows are redrawn when either happened.
            case GROUP_RESTART:
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }

                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly through the bound service or with a DELETE intent.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev651113.app913268.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev651113.app913268.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Saves the scroll position and list state to this activity's preferences, for refreshList to
     * restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the progress dialog, starts the lookup that suits pendingItem; each task reports through
     * the callbacks created above.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is probed for a status page unless its uri is lastBadHtml; in
                    // that case the dialog opens at once with an empty status.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StatusPageTask statusTask = new StatusPageTask(createStreamCallback(item));
                            pendingTask = statusTask;
                            statusTask.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, StreamStatus.empty());
                        return;
                    }

                    pendingItem = item;
                    // A local item is read from the app's assets, under the playlist folder when
                    // there is one: with folder music and uri a.mp3, the asset is music/a.mp3. An
                    // asset that cannot be opened ends in the fallback posted to the handler.
                    if (item.isLocal()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(createInfoCallback(item), createFailure());
                        pendingTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(createAssetFallback(item));
                            }
                        }
                        return;
                    }

                    // Any other item is looked up over HTTP by its uri.
                    final HttpInfoTask httpTask = new HttpInfoTask(createInfoCallback(item), createFailure());
                    pendingTask = httpTask;
                    httpTask.execute(item.uri);
                    return;
                }

                // With no item to look up, the progress dialog is removed in a posted runnable, so
                // the removal runs after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields; a row whose field is empty is
     * hidden. Does nothing until the dialog's view exists and is showing.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title string.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Restores trackInfoScrollY. It is posted to the scroll view so it runs
                        // after the current preparation pass, and the offset is applied only when
                        // a description row is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Shuffle on is checked for any mode
     * other than SEQUENTIAL, and the repeat entry matching OFF, ONE_TRACK or ALL_TRACKS is
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem checkedMenuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedMenuItem = repeatModeSubMenu.findItem(idToCheck);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * For a manager-backed list coming back to the front: a list the manager reports as EXPANDED
     * is expanded again, and one reported as SAVED is loaded with a one-day max age. Other states
     * are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = getPlaylistStatus();
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change; the flag lasts until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under exactly the same name, so a change
     * must be made in both places. The scroll offset is taken from the live view only while the
     * dialog shows. Otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent for the stream player, and binds the cache service,
     * unless a bind is already pending or done. It then registers the four local receivers and
     * brings the bar up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev651113.app913268.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev651113.app913268.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev651113.app913268.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev651113.app913268.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev651113.app913268.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev651113.app913268.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app913268.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev651113.app913268.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Playlist actions use the manager's prefix, the same one loadPlaylist, savePlaylist and
        // expandPlaylist put on their requests.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's list to the player and plays its current index, or 0 without
            // a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev651113.app913268.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev651113.app913268.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the player holds this list, the step goes to the player. Otherwise only
                // the screen's own current index moves and the rows are redrawn.
                // isPlayingThisPlaylist implies audioService is set.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Fills a row's context menu for a valid position, and each entry uses the position as its
     * item id. The track-info entry needs an item, and the ringtone entry needs telephony as well
     * as its flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding. It then stops
     * the sync, releases both services and all four receivers, and drops the view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!isPlaylistSavingOrExpanding()) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressRunnable stops rescheduling itself, and refreshPlaybackUi
        // finds the views again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name matching no constant makes valueOf
     * throw. The fallbacks to the list, the player and OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }

        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return mode;
    }

    /**
     * Shared preferences file for the modes, opened by name, unlike the activity-private
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev651113.app913268.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor e = sharedPreferences.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());

                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True when the player holds a list that isSameAs this screen's, whether or not it is playing;
     * false without a player or a list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Brings the cache records of every track in line with the files on disk and with the player,
     * in the background. It returns whether any record changed, and onPostExecute then redraws the
     * rows. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio481743 activity;

        @Override
        protected final Boolean doInBackground(Object... objectArray) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheEnabled = AudioCacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = AudioCacheSettings.isAutoDownloadEnabled();
                // With the player connected, each record is also matched against what the player
                // is doing; without it only the file checks below run.
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    // current is the player's item only when the player holds this list; otherwise
                    // AudioItem.none() is compared instead.
                    if (sameAsService) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.none();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasFile(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached stays so only when caching is enabled, it
                                // has a path, and the file at getCachePath exists. With caching
                                // off, every cached record of a listed track is marked uncached.
                                if (cacheItem.cached) {
                                    boolean isPathValid = false;
                                    if ((isCacheEnabled && (activity.cacheService != null)) && ((cacheItem.path != null) && (cacheItem.path.length() > 0))) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        if (file.exists()) {
                                            isPathValid = true;
                                        }
                                    }

                                    if (!isPathValid) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPathValid = false;
                                    if ((isCacheEnabled && (activity.cacheService != null)) && ((cacheItem.path != null) && (cacheItem.path.length() > 0))) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        if (file.exists()) {
                                            isPathValid = true;
                                        }
                                    }

                                    if (isPathValid) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote non-live track is sent to
                                // download. A PLAYING or STREAMING record is set to STOPPED unless
                                // it belongs to the player's current track on this list.
                                if (isAutoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameAsService || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current track on this list gets STREAMING or PLAYING
                            // while it plays, or PAUSED while paused. Each of these marks a
                            // change, so the rows redraw.
                            if (sameAsService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Same file checks as above, without the player states.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasFile(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isPathValid = false;
                                    if ((isCacheEnabled && (activity.cacheService != null)) && ((cacheItem.path != null) && (cacheItem.path.length() > 0))) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        if (file.exists()) {
                                            isPathValid = true;
                                        }
                                    }

                                    if (!isPathValid) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPathValid = false;
                                    if ((isCacheEnabled && (activity.cacheService != null)) && ((cacheItem.path != null) && (cacheItem.path.length() > 0))) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        if (file.exists()) {
                                            isPathValid = true;
                                        }
                                    }

                                    if (isPathValid) {
                                        activity.cacheService.setCached(uri, true);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a task that was not cancelled and that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * playlist file afterwards. A list with the screen's key, modes and id, built without the
     * arrays, is placed in the manager first. The result comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast with ERROR_EXPANDING, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio481743/" + "playlist_913268_651113_481743";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        setManagerPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481743_track_files);
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481743_track_titles);
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481743_track_descriptions);
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481743_track_types);
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();

    }


    /**
     * Shows the current list, creating the adapter on the first call and swapping its list after
     * that. It then starts a cache sync, scrolls back to the saved row, and carries out a pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;

        }

        if (recyclerView.getAdapter() == null) {
            int listItem = R.layout.audio_list_row_audio481743;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, listItem);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean sameAsService;
            // Autoplay starts only when the player is preparing, or is paused on a different list,
            // and the request is consumed either way. With no request pending, the method returns
            // here.
            if (autoPlayTrack >= 0) {
                sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Runs once both the list and the cache service are there: the rows get the cache records, and
     * CacheSyncTask brings them in line with the files and the player.
     */
    private void startCacheSync() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlist != null) && (cacheService != null) && (adapter != null)) {
            adapter.cacheControl = cacheControl;
            // Only one sync runs at a time: an earlier one is cancelled first.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The list the screen shows. It is null until built in onCreate or delivered by the manager,
     * and it may be the same instance the player holds.
     */
    private Playlist playlist;
    /**
     * The list goes to the manager through setManagerPlaylist, not in the intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Zeroes the seek bar and current-time label, looking the seek bar up if it was dropped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Acts only when the time label exists, and leaves it visible, so a stop during the hidden
     * half of a blink does not keep the label hidden.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the bar in line with the player. When the player holds this list, the seek bar is
     * enabled and sized to the duration, and the title, time labels and play or pause button
     * follow the player. Polling starts while it plays, and a seek listener is attached. Otherwise
     * everything is reset to 0:00 with the no_track title, blinking stops, and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's title replaces the bar's only when no title view has been found
                    // yet, nothing was shown, or the no_track text was shown, so a now-playing
                    // text from a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }

                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list; the label follows the thumb
                        // either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * progressPending remembers a request made before the menu item existed. showRefreshProgress
     * sets it only when there is no item yet. onCreateOptionsMenu acts on it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise the request is
     * kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean start = true;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            start = false;
        }

        progressPending = start;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) (this.findViewById(R.id.contentAdLayout)));
    }

    /**
     * Creates the two managed dialogs: the track-info dialog, whose inflated body is kept in
     * trackInfoView, and an indeterminate progress dialog for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // updateTrackInfoViews and onSaveInstanceState stop treating it as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels a running lookup with interruption and removes the progress
                        // dialog, so the next request creates a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Options menu actions; anything left unhandled, the shuffle entries included, is passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bHandled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            // Saves the scroll position, then asks the manager to rebuild the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;
            // Repeat entries are handled only when a list exists.
            case R.id.repeat_mode_all:
                bHandled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }

                break;
            case R.id.repeat_mode_off:
                bHandled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                bHandled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }

                break;
            // Shares the player's now-playing title with its uri when the player has a track.
            // Otherwise it shares describeItem of the list's current item, and failing that the
            // app name.
            case R.id.share: {
                    String title = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String trackTitle = audioService.getTrackTitle();
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if ((item != null) && item.hasUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += item.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        title = describeItem(playlist.getItem());
                    }

                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(shareIntent);
                    bHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                bHandled = false;
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                bHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;
            default:
                bHandled = false;
                break;
        }

        if (!bHandled) {
            bHandled = super.onOptionsItemSelected(menuItem);
        }

        return bHandled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the screen's list
     * with the stored modes, goes to the player, and is shown. A list that could not be loaded is
     * rebuilt by expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the list is replaced, since it compares the player's list with
                // the old one. It is true when the player has no list or holds this screen's list.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromManager = getManagerPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager.
                    Audio481743.this.savePlaylist();
                    if (sameAsService) {
                        // A player that held the old list, or none, takes the new one.
                        Audio481743.this.audioService.setPlaylist(playlist);
                        Audio481743.this.audioService.startTrack = 0;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }

                }

            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Audio481743.this.expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (sameAsService) {
                        Audio481743.this.audioService.setPlaylist(playlist);
                        Audio481743.this.audioService.startTrack = 0;
                    }

                }

                // The expansion is over, so the refresh progress stops even when no list arrived.
                hideRefreshProgress();
            } else if (!(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action) &&
                       (getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                // A status name matching no PlaylistStatus makes valueOf throw. Only
                // ERROR_EXPANDING needs a reaction, which is ending the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio481743.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev651113.app913268.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev651113.app913268.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the bar from the player's broadcasts; all of them are ignored unless the player
     * holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio481743.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev651113.app913268.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.STATE");
                intent.getIntExtra("com.mivorio.dev651113.app913268.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title with the pause button and zeroed time. Stopped
                    // resets progress, shows play and blanks a shown title. Playing refreshes the
                    // whole bar, which restarts the polling, and Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows show each track's playback state: after every state change the cache
                // records are synced with the player and the rows are redrawn.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev651113.app913268.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied as sent, or 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev651113.app913268.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio481743.this.setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev651113.app913268.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while the player is stopped and a
                // title is shown blanks the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev651113.app913268.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev651113.app913268.broadcast.ERROR".equals(action)) {
                // The error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev651113.app913268.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }

            }

        }
    }

    /**
     * Redraws the rows when a cache record changes; a freshly loaded cache is synced first.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a LOADED broadcast the records are synced before the rows redraw; every other
            // cache broadcast only redraws.
            if ("com.mivorio.dev651113.app913268.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
