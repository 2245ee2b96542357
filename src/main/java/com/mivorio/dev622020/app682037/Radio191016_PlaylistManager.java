/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist with an age
 * limit, expanding the current playlist from string-array resources, and saving it to a file. Each
 * step writes a PlaylistStatus both to a volatile field and to SharedPreferences, so other
 * components can poll it through the static getStatus, isLoading, isExpanding and isSaving without
 * binding. Results go out as broadcasts in CATEGORY_DEFAULT that carry the filename, playlist id
 * or status name. The static currentPlaylist links the requests: a load or expand stores its
 * result there, and a later expand or save reads it, so it must be set first, by a load or by
 * setCurrentPlaylist. A cancel is acted on in onStartCommand on the main thread rather than
 * waiting in the queue behind the running request.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191016_PlaylistManager extends IntentService {
    /**
     * Request actions: LOAD, EXPAND and SAVE are handled one at a time in onHandleIntent, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent with sendBroadcast; receivers must filter on these strings and on
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extras carrying ids of string-array resources; each defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_FILE_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLE_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTION_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPE_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus stores the status name inside the PLAYLIST_MANAGER_PREFS file.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev622020.app682037.Radio191016.PlaylistManager";
    /**
     * 86400000 ms is 24 hours, so by default a file saved 25 hours ago loads as STALE.
     */
    public static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * This holds the last value given to setStatus and is what the error and not-loaded broadcasts
     * report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191016_PlaylistManager() {
        super("Radio191016_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The result is null when the file is missing, unreadable, stale, failed or cancelled; a
     * failed or cancelled loader leaves the status as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        long now;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // its age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long lastModified = playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and is treated as stale; for
                    // example, a timestamp 1000 ms ahead gives -1000, which fails the fileAge >= 0
                    // test.
                    long fileAge = now - lastModified;
                    // A non-positive max age accepts a saved playlist of any age
                    if ((maxAgeInMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeInMillis))) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from preferences, so it works from any context without binding; valueOf
     * throws if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets callers seed the playlist that later EXPAND and SAVE requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise the status moves SAVING then SAVED, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if ((playlist == null) || (playlistFile == null) || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the saving loader in the field lets onDestroy see it, and onDestroy leaves it
        // alone while the status is SAVING.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastSaved = new Intent();
                broadcastSaved.setAction(ACTION_PLAYLIST_SAVED);
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSaved.putExtra(EXTRA_FILENAME, playlistFile);
                sendBroadcast(broadcastSaved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which step failed; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(ACTION_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null)
            broadcastError.putExtra(EXTRA_FILENAME, playlistFile);
        if (playlistId != null)
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastError);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts here, because an expand request can finish with a call to
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while the status is SAVING, so a save in
        // progress is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours; a value of 0 or less accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a playlist that loaded is
                    // dropped once a cancel arrived; the expander checked here may be left over
                    // from an earlier expand request in this instance.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastLoaded;
                        broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so receivers calling
                        // getCurrentPlaylist find it.
                        Radio191016_PlaylistManager.currentPlaylist = playlist;
                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastLoaded);
                    } else {
                        Intent broadcastNotLoaded;
                        broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE for a
                        // file older than the limit or NOT_FOUND for a missing file.
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastNotLoaded);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if setCurrentPlaylist replaces the
                // static during the expand.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each id must name a string-array resource; a missing extra leaves 0, which
                    // is not a valid resource id.
                    final int fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TYPE_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be
                    // requested and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is read once so that both checks below agree even if a cancel
                    // arrives in between.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] uris = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] types = resources.getStringArray(typeResId);
                                // The base playlist's url, type, description and version are
                                // copied so the expanded playlist keeps them.
                                playlistExpander.url = basePlaylist.url;
                                playlistExpander.type = basePlaylist.type;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.version = basePlaylist.version;
                                // The four arrays are passed together and the expander's result is
                                // built into a new Playlist.
                                expandedPlaylist = playlistExpander.expand(uris, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Reached also after an early cancel, where the expanded playlist stays null
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastExpanded;
                        broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the static is updated before the broadcast so receivers
                        // see the expanded playlist.
                        Radio191016_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastExpanded);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // A null current playlist makes savePlaylist replace this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist basePlaylist = currentPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, playlistFilename);
            }
            // Cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels any running loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
