/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, which runs the
 * queued LOAD, EXPAND and SAVE intents one at a time. CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach a loader or expander that is already running. Each step writes its
 * status through setStatus to SharedPreferences, so other components can query it with the static
 * readStatus helpers without holding this service. Results go out as local broadcasts, and the
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD
 * or setCurrentPlaylist must come before them.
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

public class Audio481770_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev651113.app913268.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev651113.app913268.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev651113.app913268.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_STATE = "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance within the process and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Volatile because onStartCommand and onDestroy set the loader's state on the main thread
	 * while onHandleIntent reads it on the worker thread; the same holds for expander.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelRequested;  
	
	/**
	 * In-memory copy of the persisted status; broadcastError sends this value, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio481770_PlaylistManager() {
		super("Audio481770_PlaylistManager");
	}

	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved file of any age; the 24-hour default in
	 * onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio481770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}

	
	/**
	 * Returns a playlist only when the status becomes FRESH; otherwise it returns null and leaves
	 * the status at STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was cancelled or
	 * failed. Example: with a maximum of 86400000 ms, a file saved 3600000 ms ago is FRESH, and
	 * one saved 90000000 ms ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist loadedPlaylist = null;
		// Stored in the field before loading so that a CANCEL arriving on the main thread can mark
		// this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader gives null, and the status stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A saved timestamp in the future gives a negative age, which counts as
					// STALE unless the maximum age is 0 or less.
					long fileAgeMillisec = currentDate - loader.timestamp;
					// a maximum age of zero or less accepts a file of any age
					if (maxAgeMillisec <= 0 || (fileAgeMillisec >= 0 && fileAgeMillisec <= maxAgeMillisec)) {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast and sets currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	
	/**
	 * Reads the persisted status, so the result reflects the last setStatus call from any
	 * instance; an absent key gives UNKNOWN, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * Matches the start of the action and broadcast strings, but not the extra keys, which lack
	 * the Audio481770 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev651113.app913268.Audio481770.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader that is stored in the field, so a CANCEL
	 * can mark it, although onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveBrd = new Intent();
					saveBrd.setAction(ACTION_PLAYLIST_SAVED);
					saveBrd.addCategory(Intent.CATEGORY_DEFAULT);
					saveBrd.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveBrd);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent newBrd = new Intent();
		newBrd.setAction(ACTION_BROADCAST_ERROR);
		newBrd.addCategory(Intent.CATEGORY_DEFAULT);
		newBrd.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) newBrd.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) newBrd.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(newBrd);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * This check and the two below read the persisted status rather than the instance field, so
	 * they work from any context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Leaves the loader untouched while SAVING, so a save that is under way is not marked
	 * cancelled; a pending or running expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 hours is used only when the intent carries no max-age extra.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// Cancellation can come from the CANCEL flag, or from the loader or expander
					// state set by onStartCommand; any of these turns the result into
					// CANCELLED_LOADING.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						Intent newBrd;
						if (playlist != null) {
							if (playlist != null) {
								newBrd = new Intent();
								newBrd.setAction(ACTION_PLAYLIST_LOADED);
								newBrd.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;                     
								newBrd.putExtra(EXTRA_FILENAME, filename);
								newBrd.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newBrd);
							}
						} else {
							// The status extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
							// throwing.
							newBrd = new Intent();
							newBrd.setAction(ACTION_PLAYLIST_NOT_LOADED);
							newBrd.addCategory(Intent.CATEGORY_DEFAULT);
							newBrd.putExtra(EXTRA_STATUS, status.name());
							newBrd.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newBrd);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setCurrentPlaylist left here; if it is null,
				// the result is ERROR_EXPANDING with neither a filename nor an id in the
				// broadcast.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					// All four resource ids must be supplied, because a missing one leaves 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here, so with the save flag
					// set, savePlaylist receives null and reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (!cancelRequested) {
						if (loadedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(tracktypesResId);
									expander.description = loadedPlaylist.description;
									expander.imageName = loadedPlaylist.imageName;
									expander.author = loadedPlaylist.author;
									expander.category = loadedPlaylist.category;
									expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
								}
							}
						}
					} else {
						// A cancel that arrived before expansion started returns here, without
						// building anything and without changing currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					// Catches a cancel that arrived while expand was running, even though build
					// may have produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent newBrd = new Intent();
								newBrd.setAction(ACTION_PLAYLIST_EXPANDED);
								newBrd.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means that a later SAVE intent
								// writes the expanded version.
								currentPlaylist = expandedPlaylist;
								newBrd.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(newBrd);
							}
							if (saveExpandedPlaylist) {
								// The status then moves from EXPANDED to SAVING and ends as SAVED
								// or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filenameToSave);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when it rejects its input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}     

	
}
