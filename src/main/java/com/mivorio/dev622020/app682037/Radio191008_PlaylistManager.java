/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast. Progress is written as a status string to shared
 * preferences, so other components can query it through the static helpers. A load accepts a saved
 * playlist only if its timestamp is within a maximum age. An expand builds a full playlist from
 * four string-array resources, using the shared current playlist's id, name and play modes, and
 * can go on to save it. A cancel request is handled on the main thread: it sets volatile flags and
 * marks the active loader or expander, and the worker thread checks these marks.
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

/**
 * As an IntentService, it passes queued intents to onHandleIntent one after another on a single
 * worker thread, so a load, expand and save never run at the same time in one instance.
 */
public class Radio191008_PlaylistManager extends IntentService {

    /**
     * Only CANCEL is acted on in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT and carries EXTRA_STATUS, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID, depending on the outcome.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";

    /**
     * A value of zero or less turns the age check off; when the extra is missing, a load uses
     * 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PREFS = "com.mivorio.dev622020.app682037.Radio191008.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The single playlist in the process that expand reads and save writes; a successful load or
     * expand replaces it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status set, read by broadcasts and onDestroy; the preferences
     * copy serves callers outside the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here clears this flag, so after a cancel the later loads and expands in the same
     * instance report as cancelled.
     */
    private volatile boolean cancelled;

    public Radio191008_PlaylistManager() {
        super("Radio191008_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and the saved
     * timestamp is in range; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the caller's LOADING left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before the load, so the time spent reading does not add to the age: with
                // maxAge 86,400,000 and a file stamped 90,000,000 ms earlier, the age exceeds
                // maxAge and the status becomes STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // a saved playlist dated in the future or older than maxAge is stale
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // getPlaylist is reached only on the fresh branch, so a stale file is read
                        // but never turned into a playlist.
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Works from any context, even while the service is not running, and returns UNKNOWN when
     * nothing has been stored yet; the stored text round-trips because setStatus only writes enum
     * names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * This and the two helpers below re-read preferences on every call, so they reflect the last
     * status committed by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code place the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when given a playlist and a non-empty filename, which ends in SAVED and a saved
     * broadcast; a bad argument or an IOException falls through to ERROR_SAVING and an error
     * broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, so onDestroy sees that a save is active and leaves this
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from falling into the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader unless a save is in progress, so stopping the
        // service does not cut off a save but does abort a load.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so even a request with no filename passes through
                // LOADING before it ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Success or not-loaded is reported only if no cancel mark is set on the flag,
                    // the loader or an expander left over from an earlier expand; otherwise the
                    // outcome is CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent2);
                            }
                        }
                        else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left,
                            // such as STALE or NOT_FOUND, so receivers can tell why.
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist unexpanded = currentPlaylist;
                String currentPlaylistId = null;
                if (unexpanded != null) {
                    currentPlaylistId = unexpanded.id;
                    // A missing resource id defaults to 0, and getStringArray with an id that
                    // names no array throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves afterwards only when the flag is true and the filename is not empty; a
                    // null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean overwriteExistingFile = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A snapshot of the flag, so the decision before expanding and the report
                    // afterwards use the same value.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the expansion starts, so a cancel on the
                            // main thread can reach it during expand.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries over the play modes, so expanding does not reset them.
                                expander.shuffleMode = unexpanded.shuffleMode;
                                expander.repeatMode = unexpanded.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so cancellation is reported even when
                    // build returned a playlist.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // A chained save runs after the EXPANDED broadcast and sends its own saved
                        // or error broadcast, so receivers get two messages.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intent2);
                        }
                        if (overwriteExistingFile) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; if the filename is null or empty,
                // savePlaylist changes this status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * commit writes synchronously, so preferences already hold the new status before any broadcast
     * that follows it is sent, and receivers that call getStatus see the matching value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this method;
     * the filename and playlist-id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (unexpandedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        }
        sendBroadcast(intent);

    }
}
