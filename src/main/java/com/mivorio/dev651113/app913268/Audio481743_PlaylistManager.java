/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader, an EXPAND builds a larger playlist from string-array resources with
 * Playlist.PlaylistExpander, and a SAVE writes the current playlist. Load and expand replace the
 * static currentPlaylist and notify AudioService. Each status change goes through setStatus, which
 * also writes it to shared preferences so the static status queries work from any component. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running job
 * through volatile fields.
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

public class Audio481743_PlaylistManager extends IntentService
{

	public Audio481743_PlaylistManager()
	{
		// IntentService uses this name for its worker thread, and status stays UNKNOWN until the
		// first job sets it.
		super("Audio481743_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns the staleness check off, since loadPlaylist tests age only when the
	 * limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.LOAD", null, context, com.mivorio.dev651113.app913268.Audio481743_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null, setting status to FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader ends cancelled or failed without throwing, it returns null and leaves status as
	 * it was, which is LOADING when called from onHandleIntent. The loader is held in a field so
	 * onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long fetchTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age is measured from just before the load. With a max age of 86400000, a
					// file modified 25 hours earlier has age 90000000 and counts as STALE. A
					// future timestamp gives a negative age, which also counts as stale.
					long playlistAge = fetchTime - loader.timestamp;
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					} else
					{
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						Playlist playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the stored value instead of the field, so any component with a context can query it
	 * without the service running. The result is UNKNOWN when nothing is stored, and valueOf
	 * matches the constant names that setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Each action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * The playlist set here becomes the base for the next EXPAND and the target of the next SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is rejected before any loader is made and ends
	 * as ERROR_SAVING. Otherwise a successful write sends PLAYLIST_SAVED with the filename, and an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// While this write runs, status is SAVING, so onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcasts read it for their STATUS extra. The value is then
	 * committed synchronously, so a getStatus call elsewhere sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager", MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
		{
			return;
		} else
		{
			editor.putString("STATUS", status.name());
			editor.commit();
			return;
		}
	}

	/**
	 * Receivers tell failure kinds apart by the STATUS extra. Filename and playlist id are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Each helper reads the stored status once and compares it, so it needs only a context.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before it handles any intent, so broadcaster is set by
		// then. Every broadcast goes through it and stays inside this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is cancelled unless status is SAVING, so a save in progress
		// can finish. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.LOAD".equals(action))
			{
				long maxAge;
				// LOADING is stored before the filename is checked, so a query during the load
				// sees it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent.
				maxAge = intent.getLongExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A CANCEL that arrived during the load overrides the result, so even a loaded
				// playlist is reported as CANCELLED_LOADING.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				} else
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra carries the reason set inside loadPlaylist, such as STALE
					// or NOT_FOUND.
					broadcast.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
			}
			if ("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Without a current playlist the job ends as ERROR_EXPANDING, and the broadcast
				// has neither filename nor id.
				Playlist plist = currentPlaylist;
				if (plist != null)
				{
					Resources r;
					// Kept before expansion so that error broadcasts name the playlist that was
					// being expanded.
					String origPlaylistId = plist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFilename = intent.getStringExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null one leaves the choice to the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveAsFilename) ? false : intent.getBooleanExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
						return;
					} else
					if (plist != null && (r = getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(plist.id, plist.title);
						if (expander != null)
						{
							String files[] = null;
							String titles[] = null;
							String descriptions[] = null;
							String trackTypes[] = null;
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descriptionsResId);
							trackTypes = r.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// Metadata is copied from the current playlist so that the expanded
							// one keeps its description, image, author and category.
							currentExpander.description = plist.description;
							currentExpander.imageName = plist.imageName;
							currentExpander.author = plist.author;
							currentExpander.category = plist.category;
							playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after expansion, so a CANCEL that arrived mid-expand discards the
					// built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist becomes it just
						// after.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs in this same job, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveAsFilename);
						return;
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			if ("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// The job saves whatever currentPlaylist holds now, including one expanded by an
				// earlier job.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev651113.app913268.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else
			// cancelling is handled in onStartCommand
			if ("com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.CANCEL".equals(action));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker, so the
		// flags are set at once instead of waiting in the queue. The cancelled flag stays set for
		// the rest of this service instance.
		if (intent != null && "com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping also runs onDestroy, which repeats the loader and expander cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev651113.app913268.Audio481743.PlaylistManager.";
	/**
	 * Static, so it outlives any one service instance and is reachable through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

}
