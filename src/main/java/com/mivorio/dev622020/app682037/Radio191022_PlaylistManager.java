/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome both as a status saved in SharedPreferences and as a broadcast. The
 * loaded or expanded playlist is kept in a static field, so other components can fetch it through
 * getPlaylist once a broadcast arrives. EXPAND and SAVE act on that field, so they need an earlier
 * successful LOAD, an EXPAND, or a call to setPlaylist. Cancel requests are handled on the main
 * thread in onStartCommand. That sets flags and cancels the loader and expander, which the worker
 * thread checks once the current step ends.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev622020.app682037.Playlist.PlaylistExpander;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191022_PlaylistManager extends IntentService
{
	/**
	 * Names the SharedPreferences file that holds the status, and is also the prefix of every
	 * action and broadcast name below.
	 */
	private static final String PREFS = "com.mivorio.dev622020.app682037.Radio191022.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFS + ".action.LOAD";
	private static final String ACTION_CANCEL = PREFS + ".action.CANCEL";
	private static final String ACTION_EXPAND = PREFS + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS + ".action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions are sent with CATEGORY_DEFAULT and carry EXTRA_FILENAME, EXTRA_STATUS or
	 * EXTRA_PLAYLIST_ID, depending on the outcome.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFS + ".broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = PREFS + ".broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the playlist outlives this service instance. A successful load or expand sets it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status, used for the broadcast extras and by onDestroy. Other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static Playlist getPlaylist(){return currentPlaylist;}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may be followed by a save on
	 * the same request.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is updated first, then written with commit, which blocks until stored, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * The loader is only flagged cancelled when the status is not SAVING, so a save that is
	 * running is not marked cancelled while the service shuts down.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && loader.isRunning())
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Each operation creates a new loader or expander. Keeping them in fields lets onStartCommand
	 * and onDestroy cancel the one in use from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Radio191022_PlaylistManager()
	{
		super(Radio191022_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 h, or 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				// A missing or empty file name skips loading and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, because a cancelled loader also
					// yields null. It is reported as CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// loadPlaylist has already set FRESH. The broadcast carries only the
							// file name, and receivers fetch the playlist through getPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist, or still LOADING when the loader reported failure.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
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
				
				// With no current playlist, the outer else reports ERROR_EXPANDING with neither a
				// file name nor an id.
				final Playlist rawPlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				if (rawPlaylist != null)
				{
					sourcePlaylistId = rawPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
						0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
						0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
						0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
						0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also requires a non-empty name. A null name passes this test, but
					// savePlaylist then rejects it as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// This snapshot tells the result branch below that the cancel was already
					// broadcast, so it is not reported twice.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					}
					else if (rawPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander takes the source id, name and metadata, expands the
							// four resource string arrays, and builds the new playlist.
							expander = new PlaylistExpander(rawPlaylist.id, 
								rawPlaylist.name);
							if (expander != null)
							{
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								
								expander.description = rawPlaylist.description;
								expander.category = rawPlaylist.category;
								expander.author = rawPlaylist.author;
								expander.imageUrl = rawPlaylist.imageUrl;
								
								playlist = expander.expand(fileNames, 
									titles, 
									descriptions, 
									types).build();
							}
						}
					}
					
					if (cancelledBeforeExpanding)
					{
						// The cancel has already been reported above.
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the optional
							// save, so the save writes the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							// Runs on the same worker thread, and moves the status on from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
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
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist, or a missing file name, ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queued onHandleIntent calls, so
	 * CANCEL can stop the running operation at once. The intent is still passed to super, so
	 * CANCEL is also queued and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
					
				if (expander != null)
				{
					expander.cancel();
				}
					
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The current time is taken before the load, and age is that time minus the file's timestamp.
	 * For example, with the default 86,400,000 ms limit and a timestamp 90,000,000 ms old, the
	 * playlist is STALE and null is returned. A timestamp in the future also counts as stale, and
	 * a limit of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(String absoluteFileName,
		long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader == null)
		{
			return null;
		}

		try
		{
			final long now = System.currentTimeMillis();
			loader.load(this, absoluteFileName);
			
			// A cancelled or failed loader returns null and leaves the status unchanged.
			if (loader.isCancelled() || loader.hasFailed())
			{
				return null;
			}
			
			final long age = now - loader.timestamp;
			
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, and it is caught first so that
			// it maps to NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A new loader wrapping the playlist writes the file. Success sets SAVED, broadcasts and
	 * returns early. Bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist,
		String absoluteFileName)
	{
		if (playlist != null && 
			absoluteFileName != null && 
			!"".equals(absoluteFileName))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, absoluteFileName);

				setStatus(PlaylistStatus.SAVED);
							
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, absoluteFileName);
				sendBroadcast(broadcast);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(absoluteFileName, null);
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this. The file name and id are added only when they are non-null.
	 */
	private void broadcastError(
		String absoluteFileName,
		String sourcePlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (absoluteFileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, absoluteFileName);
		}
		if (sourcePlaylistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		sendBroadcast(broadcast);
	}
}
