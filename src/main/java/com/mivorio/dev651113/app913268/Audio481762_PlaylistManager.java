/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static query
 * methods can read it from any ContextWrapper without a service instance. The playlist from the
 * last successful load or expand is held in a static field: expand builds on it and save writes it
 * out. Cancel intents are caught in onStartCommand on the main thread, where they flag the service
 * and cancel the running loader or expander, because onHandleIntent would only reach them after
 * the current job.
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

public class Audio481762_PlaylistManager extends IntentService
{
// ------------------------------------------------------------------------------------------------
// Constants
	private static final String ACTIONPREFIX =
						"com.mivorio.dev651113.app913268.Audio481762.PlaylistManager";
	/**
	 * Extra keys use a shorter prefix than actions and preference names, so getActionPrefix() does
	 * not match them.
	 */
	private static final String EXTRAPREFIX =
						"com.mivorio.dev651113.app913268.PlaylistManager";
	/**
	 * Preference file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev651113.app913268.Audio481762.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTIONPREFIX + ".action.LOAD";
	public static final String EXTRA_FILENAME = EXTRAPREFIX + ".extra.FILENAME";
	/**
	 * Read as a long by ACTION_LOAD: zero or negative turns off the age check, and an absent extra
	 * means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = ACTIONPREFIX + ".action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
			EXTRAPREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRAPREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRAPREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRAPREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when EXTRA_FILENAME is not empty; the expanded playlist is then written to that
	 * file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
																		EXTRAPREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = ACTIONPREFIX + ".action.SAVE";

	public static final String ACTION_CANCEL = ACTIONPREFIX + ".action.CANCEL";

	public static final String EXTRA_STATUS = EXTRAPREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + ".extra.PLAYLIST_ID";

	public static final String BROADCAST_ACTIONPREFIX =
					"com.mivorio.dev651113.app913268.Audio481762.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTIONPREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
														BROADCAST_ACTIONPREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTIONPREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTIONPREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTIONPREFIX + ".ERROR";


// ------------------------------------------------------------------------------------------------
// Members

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by ACTION_CANCEL it stays true for this service instance, so later load and expand
	 * jobs it handles report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * by setCurrentPlaylist, read by expand and save.
	 */
	private static Playlist currentPlaylist;


// ------------------------------------------------------------------------------------------------
// Static methods
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		// Explicit intent, so it is delivered to this service.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio481762_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load regardless of age
		return intent;
	}


	public static String getActionPrefix()
	{
		// Every ACTION_ constant begins with this string, dot included.
		return ACTIONPREFIX + ".";
	}


	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reading the stored value lets callers check progress when the service is not running;
		// nothing stored gives UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name;
			// setStatus only writes name() values.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding(), because an expand can end
		// in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


// ------------------------------------------------------------------------------------------------
// Private methods
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent;
		// Carries the current status field as EXTRA_STATUS so receivers can tell which step
		// failed; file name and playlist id are added only when known.
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is what broadcasts report; the stored preference is what the static queries
		// read.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast sent after this call.
				e.commit();
			}
		}
	}


	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		// Returns a playlist only when loading is not cancelled or failed and the file is fresh
		// enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
		// after a cancelled or failed load.
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					boolean isOld = false;
					long age = now - loader.timestamp;
					// With the default one day (86,400,000 ms) and a timestamp two days old, age
					// is 172,800,000 and the playlist is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						isOld = true;
					}

					if (!isOld)
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		boolean ok = false;

		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// An IOException leaves ok false, which leads to ERROR_SAVING.
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				ok = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (ok)
		{
			Intent intent;
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


// ------------------------------------------------------------------------------------------------
// Public methods

	public Audio481762_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio481762_PlaylistManager");
	}


// ------------------------------------------------------------------------------------------------
// Overridden IntentService methods

	@Override public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled; every broadcast from this service goes through it
		// and stays inside the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING						// don't cancel a save in progress
						&& loader != null)
		{
			// Cancel operation, if in progress
			if (loader.isRunning() || loader.isPending())
			{
				// The loader is cancelled by setting its state directly, while the expander uses
				// cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			// Conditionally cancel operation, if in progress
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	@Override protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one intent at a time in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set before validating, so a missing file name goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, so only intents built elsewhere get the one-day
				// default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																		DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// A cancel shown by the flag, the loader or an expander still held in the
					// field turns the result into CANCELLED_LOADING, even when a playlist was
					// built.
					if (!cancelled
									&& (loader == null || !loader.isCancelled())
									&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent broadcastIntent;
							if (playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the shared
								// playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean ok = true;
				String basePlaylistId = null;
				Playlist playlist = null;
				Playlist base = null;

				// Expansion builds on the shared playlist; without one the job ends in
				// ERROR_EXPANDING with no ids in the broadcast.
				base = currentPlaylist;
				if (base != null)
				{
					basePlaylistId = base.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName;
					fileName = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null file name passes this test, so saving still follows the flag and
					// savePlaylist then reports ERROR_SAVING; only an empty name turns saving off.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel seen before work starts ends the job here without creating an
					// expander.
					if (cancelled)
					{
						ok = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so a cancel can reach it; the base playlist's
							// metadata is copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander != null)
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);

								expander.description = base.description;
								expander.imageName = base.imageName;
								expander.author = base.author;
								expander.category = base.category;

								// The four string arrays are passed in the same order as their
								// resource ids were read.
								playlist = expander
												.expand(files, titles, descriptions, trackTypes)
												.build();
							}
							else
							{
								ok = false;
							}
						}
						else
						{
							ok = false;
						}
					}

					// A cancel during expansion is checked first and overrides a successful build.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						ok = false;
					}
					else
					{
						if (ok)
						{
							if (playlist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the expanded playlist.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null)
								{
									Intent broadcastIntent;
									broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the base as the shared
									// playlist, so a later save writes the expanded one.
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								ok = false;
							}
						}

						// Saving happens only after a successful expansion; savePlaylist moves the
						// status from SAVING to SAVED or ERROR_SAVING.
						if (ok && saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
						else if (!ok)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever the shared playlist holds; null leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while a job is still running.
	 */
	@ Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
