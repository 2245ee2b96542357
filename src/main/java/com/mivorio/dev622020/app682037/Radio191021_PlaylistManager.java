/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome as a broadcast with the default category.
 * Each step is recorded as a PlaylistStatus, both in the instance field and in shared preferences,
 * so the static helpers can read progress from any context. A loaded or expanded playlist goes
 * into the static currentPlaylist, which EXPAND uses as its root and SAVE writes out, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the calling thread,
 * where it flags the loader and expander that the worker is using.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191021_PlaylistManager
		extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev622020.app682037.Radio191021.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by all instances and callers. It is set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread. This is how a cancel reaches the running loader or
	 * expander.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand. It is checked before a load result is reported and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status. broadcastError and the NOT_LOADED broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and the file is young
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status still LOADING if the load was cancelled or failed. A maxAgeMillis of zero or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before load, so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
					// age is 3600000, which passes, so the status is FRESH. A timestamp later than
					// now gives a negative age, which counts as STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if ((settings != null) && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. Success broadcasts PLAYLIST_SAVED with the filename. An IOException falls through
	 * to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * broadcast that follows most calls.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell the failed step apart by EXTRA_STATUS. The filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read preferences rather than the instance field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Radio191021_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio191021_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// a pending or running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is reported only if no cancel flag is set on the service, the
					// loader or the expander. Otherwise the outcome becomes CANCELLED_LOADING.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is assigned before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								this.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// to explain why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist. If there is none, the result is ERROR_EXPANDING with no id.
				final Playlist rootPlaylist = currentPlaylist;
				if (rootPlaylist != null)
				{
					final String rootPlaylistId = rootPlaylist.id;
					// The resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that names no string array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// This is true only when the caller asks for a save and the filename is not
					// empty. A missing filename still passes, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean setCurrentAndSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// The flag is read once here, so the reporting branch below matches the
					// decision made at this point.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
					}
					else if (rootPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander takes its limits from the root playlist rather than
								// from the intent.
								expander.maxAgeMillis = rootPlaylist.maxAgeMillis;
								expander.shuffleLength = rootPlaylist.shuffleLength;
								expander.loopbackLength = rootPlaylist.loopbackLength;
								expander.maxFiles = rootPlaylist.maxFiles;
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Outcomes are checked in this order: cancelled before the expansion started,
					// cancelled during it, a built playlist, and otherwise an error.
					if (cancelledBeforeExpanding)
					{
						// The cancel has already been reported above.
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save, which writes this same playlist.
							this.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (setCurrentAndSave)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootPlaylistId);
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
				// Writes whatever currentPlaylist holds. savePlaylist rejects a null playlist or
				// filename with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf stops the service, which then runs onDestroy. The CANCEL intent is
				// still passed on to super, which queues it, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
