/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. onHandleIntent handles the LOAD, EXPAND and SAVE actions.
 * CANCEL is caught in onStartCommand, which runs on the main thread as requests arrive, so it can
 * cancel the active loader or expander while a request is still running. Each step records a
 * PlaylistStatus through setStatus, which also commits it to private shared preferences for the
 * static getStatus helpers. The static currentPlaylist is what EXPAND and SAVE use and what a
 * successful LOAD or EXPAND replaces.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio191003_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread. cancelled is only ever set to true, so it stays set for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Also sent in every error and not-loaded broadcast.
	 */
	private volatile PlaylistStatus status;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// With no stored status, or no preferences object, the result is UNKNOWN. A stored string
		// that is not a PlaylistStatus name makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also counts as saving in isSaving.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		return loading;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		return saving;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Radio191003_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio191003_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers get the status set just before the call, e.g. CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before loading starts, so how long the load takes is not
				// counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled or failed, the status stays as the caller set it and
				// null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// A maxage of zero or less turns the age check off, and a timestamp in the
					// future (negative age) counts as stale. With maxage 86400000 and a file
					// written two days ago, age is 172800000, so the status becomes STALE and null
					// is returned.
					if (maxage > 0 && (age < 0 || age > maxage))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress keeps running; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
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
			final String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.LOAD".equals(action))
			{
				// Set only when the filename is neither null nor empty.
				boolean playlistLoaded = false;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null)
				{
					if (!"".equals(filename))
					{
						playlistLoaded = true;
					}
				}
				if (playlistLoaded)
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander checked here may be one left over from an earlier EXPAND in
					// this same instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// The status stays FRESH, as loadPlaylist set it.
						if (playlist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory("android.intent.category.DEFAULT");
							// The playlist becomes current before the broadcast, so receivers
							// calling getCurrentPlaylist already see it.
							currentPlaylist = playlist;
							intent1.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent1);
						}
					}
					else
					{
						Intent intent1 = new Intent();
						intent1.setAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory("android.intent.category.DEFAULT");
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed without throwing.
						intent1.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent1);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0 when missing, and getStringArray then throws
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename))
					{
						if (intent.getBooleanExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						{
							savePlaylist = true;
						}
					}
					Playlist expandedPlaylist = null;
					// Read once, so the check here and the outcome branch below agree even if a
					// CANCEL arrives during expansion.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist takes its source fields from the current
								// playlist.
								expander.sourceType = playlist.sourceType;
								expander.resourceType = playlist.resourceType;
								expander.fileName = playlist.fileName;
								expander.cacheKey = playlist.cacheKey;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding)
					{
						// The cancel has already been reported above.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory("android.intent.category.DEFAULT");
							// Made current before the broadcast, as in the load path.
							currentPlaylist = expandedPlaylist;
							intent1.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(intent1);
						}
						if (savePlaylist)
						{
							// The save runs on the same thread after the broadcast and moves the
							// status on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries no
					// filename and no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null, in which case savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.CANCEL".equals(action))
			{
				// EXPAND reads this flag before it starts, and LOAD reads it after loading.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf asks the service to stop; onDestroy also cancels any pending or running
				// work.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null)
		{
			if (!"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// This replaces playlistLoader with one that wraps the playlist. Because the
				// status is SAVING, onDestroy leaves this loader running.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null)
				{
					return;
				}
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here skips the error report below. Every other path (null
					// playlist, null or empty filename, or an IOException) falls through to
					// ERROR_SAVING.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status1)
	{
		status = status1;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", status1.name());
				// commit writes synchronously, so getStatus called from elsewhere sees the new
				// value as soon as this returns.
				prefEditor.commit();
			}
		}
	}
}
