/*
 * An IntentService that loads, saves and expands a Playlist on its worker thread and reports each
 * outcome as a broadcast. It also stores a PlaylistStatus in private shared preferences, so other
 * components can check progress through the static readStatus helpers. LOAD, SAVE and EXPAND
 * requests are handled in onHandleIntent. CANCEL is caught earlier in onStartCommand, where it
 * sets a volatile flag and cancels the active loader or expander. The last loaded or expanded
 * playlist is kept in a static field that SAVE and EXPAND work from.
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
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread, so
 * jobs in one instance never overlap; onStartCommand runs on the main thread before an intent is
 * queued.
 */
public class Radio191011_PlaylistManager extends IntentService {

    public Radio191011_PlaylistManager() {
        super("Radio191011_PlaylistManager");
    }

    /**
     * Preferences file holding a single "STATUS" key with a PlaylistStatus name; setStatus writes
     * it and readStatus reads it, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager";
    /**
     * 86,400,000 ms, used when a LOAD intent has no max-age extra; in loadPlaylist a value of zero
     * or less turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; /* 1 day */

    /**
     * LOAD, SAVE and EXPAND are matched in onHandleIntent; CANCEL is matched in onStartCommand so
     * it can act while a job is still running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; failure broadcasts include EXTRA_STATUS with the
     * current status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for incoming intent extras and outgoing broadcast extras; the resource-id extras
     * default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the status last passed to setStatus; broadcastError and onDestroy read it
     * from here rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced per job on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to cancel, hence volatile; savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a CANCEL arrives it affects every later load and expand
     * handled by this instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Shared by every caller in the process and not persisted; load and expand replace it on
     * success, save and expand read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These helpers read the persisted status, so callers need only a context, not a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus v = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            v = PlaylistStatus.valueOf(s);
        }
        return v;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While SAVING, the loader field holds the save job's loader and is left alone; otherwise a
     * pending or running load is marked CANCELLED by writing its state directly, and any pending
     * or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL still goes on to super and is queued, but onHandleIntent has no branch for it, so it
     * does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents with any other action, or a null intent, fall through without changing status or
     * broadcasting.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first makes isLoadingOrExpanding true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename gives an error broadcast with no filename extra; an empty one
                // includes the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from the flag, the loader, or an expander left from an earlier job
                    // all count; the loaded playlist is then discarded and currentPlaylist is not
                    // replaced.
                    if (!cancelRequested &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // The current playlist is replaced before sending so receivers calling
                            // getCurrentPlaylist see the new one.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status names the reason set in loadPlaylist, for example STALE
                            // or NOT_FOUND; if the loader reports failure without throwing, it is
                            // still LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks for a current playlist and a non-empty filename and reports
                // ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Missing extras give id 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException, which is not caught here,
                    // leaving the status at EXPANDING.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the flag is true, savePlaylist then
                    // reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Snapshotting the flag makes the outcome checks below use the same decision
                    // even if a CANCEL arrives mid-expansion.
                    final boolean cancelledBeforeExpanding = cancelRequested;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, name and metadata;
                            // the four arrays go to expand in the order files, titles,
                            // descriptions, track types.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.copyright = currentPlaylist.copyright;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUri = currentPlaylist.imageUri;
                                playlist =
                                        playlistExpander
                                            .expand(
                                                filesArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                            .build();
                            }
                        }
                    }
                    // Outcomes are checked in order: an early cancel, then a cancel during
                    // expansion, then success, else ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Updates the field, then writes preferences with commit, which is synchronous, so readStatus
     * already returns the new value when the following broadcast is sent.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh; on a stale, cancelled, failed
     * or missing file it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Time is taken before loading. For example, with the one-day default, a saved
                // timestamp 90,000,000 ms before now gives an age over 86,400,000, so the result
                // is STALE and null; a timestamp in the future gives a negative age, also STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load sets no status here, so it stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, replacing the field so onDestroy sees the saving job; a
     * null playlist, null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status sent is the field's current value, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
