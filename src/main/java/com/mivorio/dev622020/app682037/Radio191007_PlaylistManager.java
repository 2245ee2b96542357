/*
 * Runs playlist work in the background, one queued Intent at a time on the IntentService worker
 * thread: it loads a stored playlist file, expands the current playlist from four string-array
 * resources, or saves it to a file. Results go out as broadcast Intents carrying a file name,
 * playlist id or status name. Each step records its status both in a field and in private
 * SharedPreferences, so other components can read it through the static getStatus helpers without
 * a service instance. The static currentPlaylist is shared by all operations: a successful load or
 * expand replaces it, and expand and save read it. A cancel Intent is caught in onStartCommand on
 * the main thread, so it reaches a job that is already running.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev622020.app682037.Playlist.PlaylistExpander;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191007_PlaylistManager extends IntentService {
	/**
	 * Action names for Intents accepted by the {@code Radio191007_PlaylistManager}:
	 * 
	 */
	static final String 
		ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras for Intents accepted by the {@code Radio191007_PlaylistManager}:
	 * 
	 */
	static final String
		EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extras for Broadcast Intents broadcast by the {@code Radio191007_PlaylistManager}:
	 * 
	 */
	static final String
		BROADCAST_EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
		BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID",
		BROADCAST_EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";

	/**
	 * Actions for Broadcast Intents broadcast by the {@code Radio191007_PlaylistManager}:
	 * 
	 */
	static final String
		BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Preferences used by the {@code Radio191007_PlaylistManager}:
	 * 
	 */
	static final String PREFERENCES_GROUP = "com.mivorio.dev622020.app682037.Radio191007.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	static final String PREF_STATUS = "STATUS";

	/** Default maximum age of a stored playlist (one day). */
	static final long AUTOLOAD_ALLOWABLE_PLAYLIST_AGE = 86400000L;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter below, which do no locking.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio191007_PlaylistManager() {
		super("Radio191007_PlaylistManager");
	}

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * it is never reset, so later load or expand Intents handled by the same instance also see it
	 * as true.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Loader of the current load or save, kept in a field so that cancel and onDestroy can mark it
	 * cancelled by setting its state directly.
	 */
	private volatile PlaylistLoader playlistStore;

	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Last status passed to setStatus, also sent as the status extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in use while status is SAVING is left alone, so a file write in progress is not
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the Intent is queued, so a cancel reaches the running load or expand at once
		// instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistStore != null)
				playlistStore.state = LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stop myself:
			stopSelf();
		}
		// The cancel Intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; zero or a negative value turns
				// the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTOLOAD_ALLOWABLE_PLAYLIST_AGE);
				// A null or empty file name skips loading and is reported as ERROR_LOADING without
				// a file name.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns; the expander may be
					// left over from an earlier expand in this instance.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// Done!
					} else {
						// A null result here means loadPlaylist set NOT_FOUND, STALE or
						// ERROR_LOADING, or the loader failed or was cancelled without an
						// exception and status stayed LOADING; the status extra lets receivers
						// tell these apart.
						if (playlist != null) {
							// Success! Broadcast the intent
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Save the current playlist
				                currentPlaylist = playlist;
								loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				                // Send the broadcast
				                sendBroadcast(loadedIntent);
							}
						} else {
							// Not found/Error loading file. Broadcast the intent
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			                // Send the broadcast
			                sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					// Done!
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once into a local that shadows the static field, so
				// the whole expansion works on one playlist even if setCurrentPlaylist is called
				// meanwhile.
				Playlist currentPlaylist = Radio191007_PlaylistManager.currentPlaylist;
				String playlistId = null;
				int tracksFilesResId = 0;
				int tracksTitlesResId = 0;
				int tracksDescriptionsResId = 0;
				int tracksTypesResId = 0;
				boolean saveAfterExpanding = true;
				String filename = null;
				if (currentPlaylist == null) {
					// No current playlist! Broadcast the error, and return
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// Done!
				} else {
					playlistId = currentPlaylist.id;
					
	    			// This intent should contain the following extras from which we need to expand the playlist:
	    			tracksFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			// Every resource id defaults to 0 when its extra is missing.
	    			tracksTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			tracksDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty file name or a missing flag disables saving; a null file name
	    			// passes this test and is then rejected by savePlaylist with ERROR_SAVING
	    			// after the EXPANDED broadcast.
	    			saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Snapshot taken so the check below agrees with what is reported here; a
					// cancel arriving during expansion is seen through the expander instead.
					final boolean cancelledBeforeExpanding = cancelRequested;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Done!
					} else {
						// Expand to playlist
	    				final Resources resources = currentPlaylist != null ? getResources() : null;
	    				if (resources != null) {
							// A new expander for each Intent, stored in the field so
							// onStartCommand and onDestroy can cancel it mid-run; header fields
							// are copied from the current playlist.
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
				    			String[] shoutcastTracksFiles = resources.getStringArray(tracksFilesResId);
				    			String[] shoutcastTracksTitles = resources.getStringArray(tracksTitlesResId);
				    			String[] shoutcastTracksDescriptions = resources.getStringArray(tracksDescriptionsResId);
				    			String[] shoutcastTracksTypes = resources.getStringArray(tracksTypesResId);
				    			playlistExpander.description = currentPlaylist.description;
				    			playlistExpander.author = currentPlaylist.author;
				    			playlistExpander.copyright = currentPlaylist.copyright;
				    			playlistExpander.imageUrl = currentPlaylist.imageUrl;
				    			
				    			// The four arrays are passed in parallel, index by index, and
				    			// build produces the new playlist.
				    			playlist = playlistExpander.expand(shoutcastTracksFiles, shoutcastTracksTitles,
				    					shoutcastTracksDescriptions, shoutcastTracksTypes).build();
							} else {
								playlist = null;
							}
						} else {
							// No resources
							playlist = null;
						}
					}
					// Only one outcome is reported: an early cancel, a cancel during expansion,
					// success, or ERROR_EXPANDING.
					if (cancelledBeforeExpanding) {
						// The cancel has already been reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled. Broadcast the error, and return
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Done!
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Success! Broadcast the intent
							if (playlist != null) {
								// The shared playlist is replaced before the broadcast is sent, so
								// a receiver calling getCurrentPlaylist sees the expanded one.
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Save the current playlist
				                Radio191007_PlaylistManager.currentPlaylist = playlist;
				                loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
				                // Send the broadcast
				                sendBroadcast(loadedIntent);
							}
							// Saving comes after the EXPANDED broadcast, so receivers get that
							// first and then PLAYLIST_SAVED or an error.
							if (saveAfterExpanding) {
				                savePlaylist(playlist, filename);
							}
						} else {
							// Error expanding. Broadcast the error, and return
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							// Done!
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or missing file name ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio191007_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Checks its inputs, wraps the playlist in a new loader and writes it; success broadcasts
	 * PLAYLIST_SAVED with the file name, while bad input or an IOException broadcasts an error
	 * with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVING is set before the loader is stored in the field, which tells onDestroy not to
			// cancel this write.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null) {
		        try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
	                // Send the broadcast
					sendBroadcast(savedIntent);
					// Done!
		        } catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					// Done!
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			// Done!
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled or failed, and is fresh
	 * enough, in which case status becomes FRESH; otherwise it returns null and the status says
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent reading the file does not count towards its
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null without changing status.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the file is STALE; a timestamp in the future gives a
					// negative age and is also stale.
					if ((maxAgeMillisecs > 0) && (((now - playlistStore.timestamp) < 0) || ((now - playlistStore.timestamp) > maxAgeMillisecs))) {
						// File is stale!
						setStatus(PlaylistStatus.STALE);
					} else {
						// OK! Return the playlist
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// File does not exist! Set status, and return
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
		        e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows; every call runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);
		if (prefs != null) {
	        final Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * Broadcasts an error with the current status, and the file name and playlist id when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always included, which tells receivers which step failed or was
		// cancelled.
		errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        // Send the broadcast
		sendBroadcast(errorIntent);		
	}
	
	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// Reads only the stored status, so it reflects the last setStatus call from any service
		// instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		// True while a load or an expand is between its start and its final status.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		// True while a save or an expand is in progress.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
}
