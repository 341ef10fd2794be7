/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through app-local broadcasts. Each step records its progress in
 * the volatile status field and mirrors it to private preferences, so the static
 * isLoadingOrExpanding, isExpanding and isSavingOrExpanding queries work from any component. A
 * successful load or expand stores its result in the static sharedPlaylist, and later EXPAND and
 * SAVE requests read from that field. So a load, or a call to setSharedPlaylist, must come first.
 * CANCEL is handled in onStartCommand on the main thread, which marks the current loader and
 * expander as cancelled while the worker is still busy.
 */
package com.mivorio.dev651113.app913268;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio481748_PlaylistManager extends IntentService {

	/** Intent extras input parameters. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev651113.app913268.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev651113.app913268.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extras broadcast parameters. */
	private static final String EXTRA_STATUS = "com.mivorio.dev651113.app913268.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev651113.app913268.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is stored in this private preferences file so the static isLoadingOrExpanding,
	 * isExpanding and isSavingOrExpanding methods can read it without a service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev651113.app913268.Audio481748.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile and replaced for each operation, so onStartCommand and onDestroy on the main thread
	 * always reach the loader or expander that is currently working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is shared with any caller of
	 * getSharedPlaylist and setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	public
	Audio481748_PlaylistManager() {
		super("Audio481748_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored label names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF_NAME)) {
			String statusLabel = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusLabel);
		}

		return result;
	}

	/**
	 * Name of the action used for intent filters, notifications and broadcasting.
	 *
	 * @return The action prefix string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev651113.app913268.Audio481748.PlaylistManager.";
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio481748_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so the new status is visible to the static readers before the
	 * next step runs, at the cost of blocking the worker thread.
	 */
	private void updateStatus(final PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation caused
	 * the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// add to the playlist's age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load yields no playlist.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = loadTime - loader.timestamp;
					// With maxAge 86400000 (one day), a timestamp two hours old gives an age of
					// 7200000 and the load counts as FRESH. A timestamp 1000 ms in the future
					// gives -1000, which counts as STALE.
					if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
						result = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// in sharedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				// This must be caught before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips to the ERROR_SAVING tail below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a CANCEL intent reach the loader that is
			// saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistIntent);
				// Returning here skips the error tail, which is reached only by invalid arguments
				// or an IOException.
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand
	 * can end in a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so receivers must register with
		// it, not with the Context.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent(Context, String) always pass 0, so the 24-hour
				// default applies only to intents from elsewhere.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// Rejects the request before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// A cancel wins even over a load that succeeded. Any cancelled loader or expander
				// still held by this instance also counts.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// Broadcast that the playlist was not loaded.
					Intent errorIntent = new Intent();
					// The status extra distinguishes STALE, NOT_FOUND and ERROR_LOADING. It stays
					// LOADING when the loader reports failure without throwing.
					errorIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errorIntent);
				} else {
					// Broadcast that the loaded playlist is ready.
					playlist = loadedPlaylist;

					// Do not broadcast null results....
					if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getSharedPlaylist
						// gets this playlist.
						sharedPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setSharedPlaylist call cannot swap the source
				// in the middle of the expansion.
				final Playlist sourcePlaylist = sharedPlaylist;
				String oldPlaylistId = null;
				if (sourcePlaylist != null) {
					oldPlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this request started ends it with no expander
					// created.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						// Start expanding the playlist.
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the source playlist's id and title. The
								// other metadata is copied onto it just below.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] typesArray = res.getStringArray(typesResId);
									expander.description = sourcePlaylist.description;
									expander.imageName = sourcePlaylist.imageName;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									// The four arrays are passed in the order files, titles,
									// descriptions, types.
									playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
								}
							}
						}
					}

					// A cancel during expansion takes priority over any playlist it returned.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, before sharedPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);

						// Do not broadcast null results....
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read sharedPlaylist
							// get the expanded version.
							sharedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}

						// The save runs after the broadcast, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, targetFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever sharedPlaylist holds. A null playlist or filename ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// Do not interrupt the loader if it is saving a file.
		if (status != PlaylistStatus.SAVING) {
			// The loader's state is set directly, so a load still in progress stops when the
			// service is destroyed.
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the work in progress without waiting behind it in the queue.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy cancelling the loader and
			// expander again.
			stopSelf();
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
