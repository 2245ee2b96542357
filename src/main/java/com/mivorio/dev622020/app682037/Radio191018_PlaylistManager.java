/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expansion builds a new playlist from string-array resources through
 * Playlist.PlaylistExpander, and saving goes through savePlaylist. Each stage records its
 * PlaylistStatus in a volatile field and in shared preferences, so other components can read
 * progress through the static getStatus helpers. The loaded or expanded playlist is kept in a
 * static field that outlives each service instance. A cancel intent is acted on in onStartCommand
 * on the main thread, which sets flags that the worker checks between steps.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191018_PlaylistManager extends IntentService {

	private static final String PREFS_KEY = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist survives after the service stops itself; LOAD and EXPAND replace it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

	public Radio191018_PlaylistManager() {
		super("Radio191018_PlaylistManager");
	}

	static Playlist currentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus only ever stores an enum name,
	 * so valueOf gets a string it recognises.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the persisted status, so they reflect the last stage recorded by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return PlaylistStatus.EXPANDING.equals(getStatus(c));
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replacing the shared playlist changes what the next SAVE or EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes priority over
					// its result; an expander left over from an earlier expand on this instance
					// also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// playlist load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// error loading or creating playlist
						Intent broadcast = new Intent();
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// playlist was loaded successfully
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status was already set to FRESH inside loadPlaylist, so this
							// broadcast carries no status extra.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// No file to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the current shared playlist; resource ids missing from the
				// intent default to 0.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int durationsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpand = false;
					String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename prevents the save flag from being read; a null
					// filename still reads it, and savePlaylist then reports ERROR_SAVING.
					if (! "".equals(newFilename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// The flag is read once so that both checks below see the same value even if
					// onStartCommand sets it in the meantime.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						// user cancelled expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						// expand playlist
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(durationsResId);
								// The expanded playlist keeps the old playlist's timestamps,
								// description and source; only the track arrays come from
								// resources.
								expander.createdAt = oldPlaylist.createdAt;
								expander.updatedAt = oldPlaylist.updatedAt;
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;
								playlist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Order matters: an early cancel was already reported, a cancel during
					// expansion is reported next, and only then is the result examined.
					if (cancelledBeforeExpanding) {
						// The cancel has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						// expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// playlist was successfully created
							setStatus(PlaylistStatus.EXPANDED);
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers that call currentPlaylist() see the expanded one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// moving status on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								// save the expanded playlist
								savePlaylist(playlist, newFilename);
							}
						} else {
							// error expanding playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so neither a filename nor an id is attached to
					// the error.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and checks for a null playlist or filename.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// make sure to clean up if the service is stopped prematurely
		if (status != PlaylistStatus.SAVING) {
			// don't stop a save operation in mid-flight
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The SAVING check above leaves a loader created by savePlaylist untouched, so
				// only a load in progress is marked cancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so the flags change while the worker may still be
			// busy; the intent is still queued by the super call and onHandleIntent then does
			// nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IOException,
	 * setting status for the last three; the loader goes in the field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		long now, ts;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading is not counted in the
				// playlist's age.
				now = System.currentTimeMillis();

				// get the playlist file
				loader.load(this, filename);

				if (loader.isCancelled()) {
					return null;
				}

				if (loader.hasFailed()) {
					return null;
				}

				ts = loader.timestamp;
				// check the age
				long ageMillis = now - ts;
				// A maxAgeMillis of 0 or less turns the check off. With the one-day default of
				// 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and so is one
				// stamped in the future, since its age is negative.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// get the PlaylistReader
				loadedPlaylist = loader.getPlaylist(this);
				// FRESH is set only after getPlaylist returns without throwing.
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String newFilename) {
		// A null playlist, null filename or empty filename fails at once with ERROR_SAVING and
		// nothing is written.
		if (playlist == null || newFilename == null || "".equals(newFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(newFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a later cancel or onDestroy sees this save loader
		// rather than an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, newFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, newFilename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(newFilename, null);
		}
	}

	/**
	 * The field is updated first, then persisted with commit, which writes synchronously, so
	 * getStatus from another component sees the new value before the next broadcast.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
