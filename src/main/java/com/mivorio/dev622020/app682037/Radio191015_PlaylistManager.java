/*
 * Loads, expands and saves a playlist in the background, one queued intent at a time, and reports
 * each outcome by broadcast. A loaded or expanded playlist is put in a static field shared across
 * the process, and SAVE writes whatever that field holds, so a LOAD or EXPAND must succeed first
 * for a save to have content. Each stage is recorded as a PlaylistStatus in a field and in private
 * shared preferences, so other components can poll progress through getStatus and its helpers. A
 * CANCEL intent is caught in onStartCommand on the main thread, ahead of the queue. It flags the
 * running loader or expander, and the handlers check those flags once the work returns.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191015_PlaylistManager extends IntentService {

    // actions handled by this service
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.LOAD";
    /**
     * Intent actions this service recognises; any other action is ignored by onHandleIntent.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.CANCEL";

    // extra names for the intents handled and broadcast by this service
    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outcome broadcasts, all sent with CATEGORY_DEFAULT; failures and cancellations share
     * BROADCAST_ERROR and differ only by the EXTRA_STATUS value they carry.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key under which setStatus persists the status name, read back by
     * getStatus from any context.
     */
    private static final String STATUS_MONITOR_PREF = "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Handoff point between requests: LOAD and EXPAND replace it on success, SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the in-memory status and writes its name synchronously with commit(), so a poller
     * sees the new stage as soon as this returns.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        SharedPreferences prefs = getSharedPreferences(STATUS_MONITOR_PREF, MODE_PRIVATE);
        if( null != prefs ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( null != editor ) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last name
     * written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_MONITOR_PREF, MODE_PRIVATE);
        if( null != prefs ) {
            if( prefs.contains(STATUS_PREF) ) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name is always attached so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if( null != filename ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if( null != playlist_id ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio191015_PlaylistManager() {
        super("Radio191015_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so stopping the service does not interrupt a
        // file write; a pending or running load or expansion is marked cancelled.
        if( status != PlaylistStatus.SAVING ) {
            if (store != null) {
                if( store.isPending() || store.isRunning() ) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if( expander != null ) {
            if( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the stored playlist only when it loaded fully and is fresh enough; otherwise it
     * returns null with the reason recorded as the status. If the loader was cancelled or failed
     * without an exception, the local status stays UNKNOWN, and the service status is left at its
     * previous value.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist restoredPlaylist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        store = new Playlist.PlaylistLoader();
        if( null != store ) {
            try {
                // The time is taken before loading so the age covers the file's timestamp up to
                // the start of the request.
                long msecsBefore = System.currentTimeMillis();
                store.load(this, filename);
                if( !store.isCancelled() && !store.hasFailed() ) {
                    long ageMillisecs = msecsBefore - store.timestamp;
                    // A non-positive limit disables the age check. For example, with the
                    // 86,400,000 ms default, a file stamped 90,000,000 ms before the load is
                    // STALE, and so is a timestamp later than the start, because the age is then
                    // negative.
                    if( maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs) ) {
                        restoredPlaylist = store.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                    }
                    else {
                        status = PlaylistStatus.STALE;
                    }
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if( status != PlaylistStatus.UNKNOWN ) {
            setStatus(status);
        }
        return restoredPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        if( null != playlist && null != filename && !"".equals(filename) ) {
            // SAVING is set before writing so onDestroy leaves this loader alone and
            // isSavingOrExpanding reports true for the duration.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if( saved ) {
            setStatus(PlaylistStatus.SAVED);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        if( saved ) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        else {
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if( null != intent ) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expansion that is already running on the worker thread instead of waiting behind
            // it.
            if( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if( null != store ) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( null != expander ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Note: default to a maximum age of 24 hours before reload
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L); // milli:sec * sec:min * min:hr * hr:day
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Note: a pending "cancel" might have interrupted the load above
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if( null != playlist ) {
                                Intent intent_ = new Intent();
                                intent_.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent_.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                intent_.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent_);
                            }
                        }
                        else {
                            Intent intent_ = new Intent();
                            intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent_.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist set, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so the receiver knows why nothing was loaded.
                            intent_.putExtra(EXTRA_STATUS, status.name());
                            intent_.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent_);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    // The id is captured before expanding so the error broadcasts below name the
                    // playlist that was being expanded.
                    String oldId = currentPlaylist.id;

                    // A missing extra yields 0, which is not a resource id, so callers must supply
                    // all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The flag is sampled once so a cancel that arrives during expansion is told
                    // apart from one that came before it started.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if( null != expander ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's category,
                                // origin, artwork and options; only the tracks come from the
                                // resource arrays.
                                expander.category = currentPlaylist.category;
                                expander.origin = currentPlaylist.origin;
                                expander.artwork = currentPlaylist.artwork;
                                expander.options = currentPlaylist.options;
                                // expand the playlist from the resource arrays
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if( null != expandedPlaylist ) {
                        // The expansion is broadcast before the optional save, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        setStatus(PlaylistStatus.EXPANDED);
                        if( null != expandedPlaylist ) {
                            Intent intent_ = new Intent();
                            intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent_.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intent_);
                        }
                        if( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so the status reads SAVING even when the
                // arguments turn out invalid and the save fails at once.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            }
            else if( ACTION_CANCEL.equals(action) ) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

}
