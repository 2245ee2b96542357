/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work from the action string of each incoming intent. Each step records its progress
 * in a status field that is mirrored to shared preferences, so the static query methods can read
 * it back from other components, and each result is sent as a broadcast carrying the filename,
 * playlist id or status. The playlist that was loaded or expanded is kept in a static field that
 * callers reach through getCurrentPlaylist. A cancel intent is intercepted in onStartCommand on
 * the main thread, which flags the loader and expander the worker thread is using; the volatile
 * fields carry that flag across the two threads.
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
 * A service for loading, expanding and saving playlist files in the background.
 */
public class Radio191019_PlaylistManager extends IntentService {

    /**
     * The playlist being expanded or the the last playlist successfully loaded or
     * expanded, or null.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader used for the playlist being loaded or saved, or null.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * The expander for an EXPAND request. onDestroy and onStartCommand read it from the main
     * thread to cancel the work while the worker thread is still expanding.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current status, also stored in the preferences for clients.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * The name given to the superclass is the name of the worker thread that runs onHandleIntent.
     */
    public Radio191019_PlaylistManager() {
        super("Radio191019_PlaylistManager");
    }

    /**
     * @return the current playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        // Because the field is static, it is shared by every instance of the service and outlives
        // a single service run within the process. The EXPAND action relies on this to find the
        // playlist left by an earlier LOAD.
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the loader finishes, is not cancelled and the file is
     * young enough. Otherwise it returns null, and the status it has set (STALE, NOT_FOUND or
     * ERROR_LOADING) tells onHandleIntent why. The loader is stored in playlistFile before loading
     * so a cancel from onStartCommand can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loaded = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Open the file and check its age before reading the playlist.
                long start = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancel or failure no status is set here, so status stays LOADING. The caller
                // then reports CANCELLED_LOADING if the loader was cancelled, or
                // PLAYLIST_NOT_LOADED with status LOADING if it failed.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return null;
                // Age is the time since the loader's timestamp. For example, start 1,000,000 and
                // timestamp 900,000 give 100,000 ms, which is under the one-day default, so the
                // result is FRESH.
                long elapsed = start - playlistFile.timestamp;
                // A maxAgeMillisecs of zero or less turns the age check off. A negative elapsed
                // value means the timestamp is later than now, and that is also treated as STALE.
                // A stale file is never parsed, so null is returned.
                if (maxAgeMillisecs > 0L && (elapsed < 0L || elapsed > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loaded = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            // If an exception occurred, indicate reason.
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * @param context the context used to retrieve preferences.
     * @return playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text is not an enum constant
        // name, so renaming a PlaylistStatus constant affects values that are already stored.
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * @param context the context used to retrieve preferences.
     * @return true if the playlist manager is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context used to retrieve preferences.
     * @return true if the playlist manager is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context used to retrieve preferences.
     * @return true if the playlist manager is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-visible so other components can replace the shared playlist; the LOAD and EXPAND
     * handlers also call it on success.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by the SAVE action and by EXPAND when it asks to save. On success it ends in SAVED
     * and a PLAYLIST_SAVED broadcast; an empty or missing argument, or an IOException, ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // Return error if no filename or playlist.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is created so that onDestroy sees it and does not cancel
        // the write.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;
        try {
            // Save the playlist.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        // If an IO Exception occurred, indicate reason.
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status to the given value and store it so clients can retrieve using
     * getStatus().
     * @param value the new status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings =
            getSharedPreferences("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (settings != null && (editor = settings.edit()) != null) {
            editor.putString("STATUS", value.name());
            editor.commit();
        }
    }

    /**
     * Sends the current status field as the reason, so callers must call setStatus before this
     * method. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop any in-progress operation, except a save.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. A LOAD queued before
        // an EXPAND therefore completes first, and EXPAND can use the playlist it stored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs =
                    intent.getLongExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // Return error if no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist.
                // If cancelled, broadcast status and return.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel may have been seen as the service flag or on either worker. Any of
                // these counts, and it replaces the result of loading even if a playlist came
                // back.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Broadcast success or failure of loading.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is whatever loadPlaylist last set, such as STALE or NOT_FOUND,
                    // so receivers can tell the reasons apart.
                    broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0. The getStringArray calls below would
                    // then throw Resources.NotFoundException, so EXPAND callers must supply all
                    // four.
                    int filesResId = intent.getIntExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                        intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which is not equal to "", so save can still
                    // be true. In that case savePlaylist reports ERROR_SAVING after a successful
                    // expansion.
                    boolean save = ! "".equals(filename) &&
                        intent.getBooleanExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If cancelled, broadcast status.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Try to expand the playlist.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The descriptive fields are copied onto the expander so the
                                // playlist it builds keeps the creator, annotation, image and info
                                // of the original.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;
                                playlistExpander.info = playlist.info;
                                // expand works on the four arrays from resources, and build
                                // returns a new playlist that replaces the local reference. The
                                // original stays the current playlist until the success branch
                                // below stores the new one.
                                playlist = playlistExpander.expand(files, titles, descriptions, types)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // If cancelled, broadcast status.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    // If expansion succeeded, broadcast success or failure.
                    } else if (playlist != null) {
                        // A cancel seen on the expander takes priority over a result, so a
                        // playlist built after a cancel is dropped rather than stored.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // If expansion succeeded and save was requested, save it.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                // Return error if cannot get playlist.
                } else {
                    // No playlist was loaded or set, so there is neither an id nor a filename to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.SAVE".equals(action)) {
                // The save always writes the shared current playlist, which may be the loaded
                // playlist or the expanded one, depending on the last request that succeeded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                    "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Called on the main thread for every start request before the intent joins the worker queue.
     * That lets a CANCEL take effect while an earlier request is still running; the intent is
     * still queued afterwards and is handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting in the intent queue.
        if (intent != null && "com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Once set, the flag stays true for this service instance. The LOAD and EXPAND
            // handlers check it after and before their work.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf asks the service to stop, which leads to onDestroy. There the workers are
            // checked again and cancelled if they are still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
