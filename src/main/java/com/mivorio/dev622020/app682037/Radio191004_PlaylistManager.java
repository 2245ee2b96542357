/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread, one
 * intent at a time, and reports each outcome by broadcast. LOAD reads a playlist file and drops it
 * when it is older than a maximum age; EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it; SAVE writes the current playlist to a file. Results go into the
 * static currentPlaylist, which receivers can read after a broadcast. Each status change is also
 * written to private SharedPreferences, so the static helpers can check progress from any context.
 * CANCEL is handled in onStartCommand, where it flags and stops the loader or expander in flight.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191004_PlaylistManager extends IntentService {

	/**
	 * Shared process-wide. Apart from setCurrentPlaylist, it is replaced only after a successful
	 * load or expansion, and it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class clears it again, so later intents handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the status, used for broadcast extras. The static query methods read
	 * the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so that onStartCommand and onDestroy, both on the main thread, can cancel the
	 * work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio191004_PlaylistManager() {
		super("Radio191004_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING satisfies both this check and isLoadingOrExpanding, because an expansion can end
	 * with a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the loaded playlist, or null when loading was cancelled, failed, stale, missing or
	 * unreadable. A maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older than it is.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load sets no status here. After a failure without a
				// cancel, the caller's PLAYLIST_NOT_LOADED broadcast carries LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					newPlaylist = null;
				} else {
					long age = now - playlistLoader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example
					// with the default limit of 86400000 ms: a file written 90000000 ms ago
					// exceeds the limit, so STALE is set and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						newPlaylist = null;
						updateStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while the status is SAVING, because playlistLoader then holds the
		// loader that savePlaylist is writing with. A load is cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown actions and null intents fall through without any status change or broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name fails at once with ERROR_LOADING. The error broadcast
				// carries the name only when it is non-null.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading, so it overrides any status
					// loadPlaylist set, such as FRESH.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent updateIntent = new Intent();
								updateIntent.setAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_LOADED");
								updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, so a receiver calling
								// getCurrentPlaylist already sees the new playlist.
								currentPlaylist = newPlaylist;
								updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(updateIntent);
							}
						} else {
							// Reached without a cancel, so the status is the one loadPlaylist
							// left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a failed
							// loader.
							Intent updateIntent = new Intent();
							updateIntent.setAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
							updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(updateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so this whole expansion works on a single
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null; 
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name passes this test. If SAVE_AFTER_EXPANDING is true, savePlaylist
					// then ends with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// The flag is sampled once, so the check before expanding and the reporting
					// below agree with each other.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						expandedPlaylist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {
							// The expander takes the id and name here and the creation time,
							// source, author and type below, all from the playlist being expanded.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								playlistExpander.createdAt = playlistToExpand.createdAt;
								playlistExpander.source = playlistToExpand.source;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.type = playlistToExpand.type;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Outcome precedence: an early cancel has already been reported, a cancel
					// during expansion wins over a null result, and only a non-null result counts
					// as EXPANDED.
					if (cancelledBeforeExpanding) {
						// The cancel has already been reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent updateIntent = new Intent();
							updateIntent.setAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting. This broadcast carries the playlist
							// id, not a file name.
							currentPlaylist = expandedPlaylist;
							updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(updateIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				} else {
					// No current playlist exists, so the error broadcast carries neither a file
					// name nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always writes the static currentPlaylist. A null playlist or a null or
				// empty name ends as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here. All of the work is cancelled in
				// onStartCommand, since it is received on the UI thread
				// while the work of loading and expanding is done
				// on a worker thread.
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL can reach work already running
	 * on the worker thread instead of queueing behind it. The intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the saving loader in playlistLoader, which makes onDestroy leave it alone while the
	 * status is SAVING. Success broadcasts PLAYLIST_SAVED with the file name; an IOException sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playList, String fileName) {
		if (playList == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playList);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_SAVED");
				updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
				updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(updateIntent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Reads status.name(), so callers must set the status through updateStatus first. Null file
	 * names and ids are left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			updateIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(updateIntent);
	}

	/**
	 * Sets the field and the persisted copy. commit writes synchronously, so getStoredStatus
	 * returns the new value once this method returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

}
