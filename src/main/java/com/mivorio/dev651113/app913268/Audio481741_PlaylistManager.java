/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can read the state from other components. A
 * static currentPlaylist caches the playlist from the last successful load or expand; expand and
 * save read it, so a load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread, sets volatile flags that the worker checks between steps, and
 * stops the service.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481741_PlaylistManager extends IntentService {
	/**
	 * Shared by all action and broadcast names; getActionPrefix exposes it so receivers can build
	 * matching filters.
	 */
	private static final String PREFIX = "com.mivorio.dev651113.app913268.Audio481741.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev651113.app913268.PlaylistManager.extra.";

	// Intent actions for both service commands and broadcasts
	static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL_LOAD_OR_EXPAND = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev651113.app913268.Audio481741.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * One day in milliseconds, used as the age limit when a load intent carries no max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared across service instances and with callers in the same process.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio481741_PlaylistManager() {
		super("Audio481741_PlaylistManager");
	}

	// Creates a service command that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file at any age, because it treats a limit
		// of 0 or less as no limit.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio481741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, and the age is this start time minus the
				// loader's timestamp. A negative age counts as stale unless the limit is 0 or
				// less.
				long timeStamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed loader returns null and leaves the status as the caller
				// set it (LOADING).
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						long ageMillis = timeStamp - this.loader.timestamp;
						if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
							newPlaylist = this.loader.toPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
							// AudioService is notified before the playlist is returned to
							// onHandleIntent.
							AudioService.onPlaylistLoaded(newPlaylist);
						}
						else {
							this.setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name.
				newStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);
					// All is swell, so broadcast a successfully saved state
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
					// Returning here keeps the success path from falling through to the error
					// handling below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously on the worker thread, so another component calling
				// getStatus afterwards sees the new value.
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the failure kind from the current status name; the filename and
		// playlist id are added only when given.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted status, not the field, so it works from components that hold no
		// service instance.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the service is being stopped and there is a loader which is working, then tell it to
		// stop.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning()
				|| this.loader.isPending())) {
			// The loader is skipped while the status is SAVING, so a save in progress is not
			// interrupted.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, so loads, expands and saves never
		// overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, the one-day limit applies.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check for cancellation
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						// Cancellation is checked after the load returns, through the global flag
						// or the loader or expander state. An expander left over from an earlier
						// expand also counts.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						// A null playlist without cancellation means stale, not found, load error
						// or a failed loader, and the broadcast below reports which through the
						// status.
						if (playlist != null) {
							// All is swell, so broadcast a successfully loaded state
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Cache the playlist object
								Audio481741_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								// The cached playlist is replaced before receivers are told its
								// id.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the cached playlist, not on a file; with no cache it fails
				// with no id to report.
				Playlist expandingPlaylist = currentPlaylist;

				if (expandingPlaylist != null) {
					String sourcePlaylistId = expandingPlaylist.id;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					// A missing resource id defaults to 0, and getStringArray below fails for that
					// id, so callers must supply all four arrays.
					int filenamesArrayId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist later rejects it with ERROR_SAVING.
					if (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// A cancel that arrived before this intent started ends the expand before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandingPlaylist.id);
						return;
					}
					else {
						// Load up field values
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander keeps the source id and title; the other metadata is
							// copied over next.
							this.expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (this.expander != null) {
								// Load up the resource arrays
								String [] filenames = resources.getStringArray(filenamesArrayId);
								String [] filenameTitles = resources.getStringArray(titlesArrayId);
								String [] filenameDescriptions = resources.getStringArray(descriptionsArrayId);
								String [] filenameTrackTypes = resources.getStringArray(trackTypesArrayId);

								// Pass source playlist parameters down to the expanded playlist and then expand
								// the entries of type playlist
								this.expander.description = expandingPlaylist.description;
								this.expander.imageName = expandingPlaylist.imageName;
								this.expander.author = expandingPlaylist.author;
								this.expander.category = expandingPlaylist.category;
								expandedPlaylist = this.expander.expand(filenames, filenameTitles,
										filenameDescriptions, filenameTrackTypes).build();
							}
						}
					}

					// Check for cancellation
					if ((this.expander != null) && this.expander.isCancelled()) {
						// A cancel that arrives during expansion is caught here, after expand
						// returns.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// All is swell, so broadcast a successfully expanded state
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache the expanded playlist
							Audio481741_PlaylistManager.currentPlaylist = expandedPlaylist;
							// The cached playlist is replaced before the broadcast, so a following
							// save intent stores the expanded one.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// first and then SAVED or an error.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// The status is set here and set again inside savePlaylist; the playlist saved is
				// whichever one is cached now.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist savePlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(savePlaylist, filename);
			}
			else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Deal with cancel
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so the flags here are how a running load or expand is stopped.
				// stopSelf then leads to onDestroy.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and later reaches the empty cancel
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
