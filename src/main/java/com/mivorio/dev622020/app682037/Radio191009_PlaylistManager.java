/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a broadcast in the default category. A load reads a file
 * through Playlist.PlaylistLoader and, if the file is young enough, publishes it as the static
 * current playlist. An expand takes that current playlist, builds a new one from four string-array
 * resources through Playlist.PlaylistExpander, publishes it, and can then save it. A save writes
 * the current playlist to a file, so a load or expand must come first. Status is kept both in a
 * volatile field and in private SharedPreferences, so other classes can query it with the static
 * helpers; cancel requests are acted on in onStartCommand on the main thread and set flags that
 * the worker checks.
 */
package com.mivorio.dev622020.app682037;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191009_PlaylistManager extends IntentService
{
    private static final String ACTION_BASE = "com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.action.";

    private static final String ACTION_BROADCAST_BASE = "com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.";

    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app682037.PlaylistManager.extra.";

    private static final String PREFERENCES_NAME = "com.mivorio.dev622020.app682037.Radio191009.PlaylistManager";

    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; the cancel action is acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_BASE + "CANCEL";

	/**
	 * Result actions broadcast by this service; the error and not-loaded broadcasts also carry
	 * EXTRA_STATUS with the status name.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Default max age of a saved playlist before it is treated as stale */
    private static final int DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;    // 1 day

	/**
	 * Shared by every instance and caller in the package: a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

    /**
     * Written by onStartCommand on the main thread and read by the worker thread; nothing in this
     * class clears it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander for the current request are kept in fields so that onStartCommand
     * and onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio191009_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio191009_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored name is mapped back with
     * valueOf, so a stored "EXPANDING" yields EXPANDING.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the field first, then commits synchronously, so readStatus from any thread sees the new
     * value once commit returns.
     */
    @SuppressLint("CommitPrefEdits")
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is pending or running is marked cancelled, but not while saving, so a save
        // in progress is not cut short; an unfinished expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // Marks both workers cancelled whatever they are doing and stops the service; the
            // request running on the worker thread notices the flags at its next check.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent; a cancel intent that gets there
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms; a value of zero or less turns off the age check in
                // loadPlaylist.
                final long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxLoadAgeMillisecs);
                // Any of the three cancel signals overrides the status that loadPlaylist set and
                // reports CANCELLED_LOADING instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced before the broadcast, so receivers can read it
                // through getCurrentPlaylist; the status stays FRESH.
                if (playlist != null) {
                    if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadIntent);
                    }
                }
				else {
					// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader reported failure without throwing.
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadIntent);
				}
            } 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id defaults to 0, so callers must supply all four ids for
                    // getStringArray below to find its arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a missing (null) filename
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // The flag is read once so that the outcome chain below reports an early
                    // cancel exactly once.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The field is set before expand runs, so a cancel arriving during
                            // expansion can reach this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Carry the playlist's properties over to the expander
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // The arrays go in the order files, titles, descriptions, track
                                // types, and build() produces the new playlist.
                                expandedPlaylist = expander.expand(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // Outcomes are checked in priority order: cancelled before starting, cancelled
                    // during expansion, success, and otherwise failure.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    } 
					else if (expandedPlaylist != null) {
                        // After the expanded broadcast, an optional save moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; a null playlist or an empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Do nothing. It's all handled by onStartCommand()
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh; in every other case it
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillisecs)
	{
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age ignores how long the load itself
                // takes.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, currentTime 1,000,000 and timestamp 900,000 give an age of
					// 100,000, which is within the default maximum and so is FRESH; a negative age
					// (timestamp in the future) counts as STALE unless the maximum is zero or
					// less.
					long ageMillisecs = currentTime - loader.timestamp;
                    if (maxLoadAgeMillisecs <= 0 || (ageMillisecs >= 0L && ageMillisecs <= maxLoadAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
					else {
						setStatus(PlaylistStatus.STALE);
                    }
               }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it only sets the status and prints no
                // stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates its input, wraps the playlist in a new loader held in the field, writes it, then
     * broadcasts SAVED with the filename; an IOException becomes ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
	{
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Keeping the saving loader in the field lets onStartCommand cancel it, while onDestroy
        // skips it because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
