package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 */
public class Radio191014_PlaylistManager extends IntentService {

	// actions supported by this service
	private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.CANCEL";
	/**
	 * Queued on the single worker thread and handled one after another. CANCEL is the exception:
	 * onStartCommand acts on it at once.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.SAVE";

	// broadcasts supported by this service
	private static final String PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.ERROR";

    // parameters used by this service
	private static final String NAME = "com.mivorio.dev622020.app682037.PlaylistManager";
	private static final String EXTRA_FILES_RES_ID = NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = NAME + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = NAME + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the preferences file that holds the shared status. getStatus and setStatus must use
	 * the same name.
	 */
	private static final String MY_NAME = "com.mivorio.dev622020.app682037.Radio191014.PlaylistManager";
	private static final String EXTRA_STATUS = NAME + ".extra.STATUS";

	// the playlist managed by this service
	private static Playlist playlist = null;

	// return the playlist managed by this service
	static Playlist getPlaylist() {
		// Static so the loaded playlist outlives this service, which an IntentService stops once
		// its queue is empty.
		return playlist;
	}

	// set the playlist managed by this service
	static void setPlaylist(Playlist value) {
		playlist = value;
	}

	// busy with this task...
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// cancel the current task?
	private volatile boolean cancelled;

	// loads playlists
	private volatile Playlist.PlaylistLoader playlistLoader;

	// expands playlists - builds a list with all the parameters
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The name is given to the worker thread.
	 */
	public Radio191014_PlaylistManager() {
		super("Radio191014_PlaylistManager");
	}

	/**
	 * Returns null unless the file loaded and is fresh. On cancel or loader failure without an
	 * exception, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {

				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					; // cancelled or failed
				else {
					long elapsed = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative elapsed
					// value (timestamp in the future) counts as stale. Example: max 86,400,000
					// with a file 25 hours old gives elapsed 90,000,000, which is STALE, so null
					// is returned.
					if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return newPlaylist;
	}

	// return the status of the current task
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN if no status was ever written. The status is stored by enum name, so
		// renaming a PlaylistStatus constant makes valueOf throw for values already saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	// return true if playlist is being expanded
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	// return true if playlist is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// return true if playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is the one broadcasts put in EXTRA_STATUS.
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Every failure path ends in ERROR_SAVING and an error broadcast: null playlist, null or empty
	 * filename, or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
				try {

					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcast a message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					// Receivers must list this category in their filters, or the broadcast does
					// not match them.
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					// Skips the error status and broadcast below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to
				// long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day max
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// did we get cancelled or interrupted?
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// broadcast a message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
						// when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (newPlaylist != null) {
						// we use a static member to speed things up...
						playlist = newPlaylist;

						// broadcast a message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get the playlist to expand
				Playlist p = playlist;
				// The playlist is read once into a local, so this run works on one playlist even
				// if the static field is replaced.
				if (p != null) {
					String playlistID = p.id;
					Playlist newPlaylist = null;

					// All four resource ids must be supplied. 0 is not a valid resource id, so
					// getStringArray would throw for it.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename still passes the save check below, because "".equals(null)
					// is false. savePlaylist then rejects it with ERROR_SAVING.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// get parameters
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// did we get cancelled?
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// expand playlist
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// copy generic items...
								playlistExpander.title = p.title;
								playlistExpander.description = p.description;
								playlistExpander.subtitle = p.subtitle;
								playlistExpander.artwork = p.artwork;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// did we get cancelled or interrupted?
					if (cancelledBeforeExpanding) {
						// The cancel has already been reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						// Set before the optional save, which then moves the status on to SAVING
						// and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast a message
						if (newPlaylist != null) {
							// we use a static member to speed things up...
							playlist = newPlaylist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// should we save to a file?
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left running while status is SAVING, so a save in progress is not cut short.
	 */
	@Override
	public void onDestroy() {
		// tell any running playlist loader/saver to quit working
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// tell any running expander to stop working
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// are we being asked to cancel processing?
			// handle this here so we can stop any playlist loader!
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this flag and the cancel calls reach
				// a task still busy on the worker thread. That is why these fields are volatile.
				cancelled = true;
				// tell any running playlist loader to quit working
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// tell any running expander to quit working
				if (playlistExpander != null)
					playlistExpander.cancel();

				// terminate the service
				stopSelf();
			}
		}

		// This still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// broadcast we have an error - extra information is optional!
	private void broadcastError(String filename, String playlistID) {
		// broadcast a message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status set just before the call, which tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}

}
