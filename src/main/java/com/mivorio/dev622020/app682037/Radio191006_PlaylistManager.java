package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists.
 * Use this service to:
 * * Load an existing playlist from a file in the app's internal file storage.
 * * Use a list of resources to expand the current playlist, and optionally store it afterwards.
 * * Save the current playlist to a file.
 * The result of each action is broadcast when complete, so that the activity can
 *   update the UI.
 */
public class Radio191006_PlaylistManager extends IntentService {
    // actions that can be initiated
    private static final String actionLoadPlaylist = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.LOAD";

    private static final String actionExpandPlaylist = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.EXPAND";

    private static final String actionSavePlaylist = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.SAVE";

    private static final String actionCancel = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.CANCEL";

    // broadcasts that are sent
    private static final String broadcastPlaylistSaved = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String broadcastError = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.ERROR";

    private static final String broadcastPlaylistLoaded = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String broadcastPlaylistNotLoaded = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String broadcastPlaylistExpanded = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // extras of the intents
    private static final String extraFilename = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";

    private static final String extraStatus = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";

    private static final String extraPlaylistId = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";

    private static final String extraStalePeriodMilliSecs = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String extraFilesResId = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";

    private static final String extraTitlesResId = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";

    private static final String extraDescriptionsResId = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String extraTrackTypesResId = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String extraSaveAfter = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // the current playlist. It must be kept static so that the activity can read it, even if the
    // service is not running.
    private static Playlist currentPlaylist;

    private static final String preferencesName = "com.mivorio.dev622020.app682037.Radio191006.PlaylistManager";
    // used to indicate the status of the currently loaded playlist, if possible.
    private static final String statusName = "STATUS";
    /**
     * Held in memory for building broadcasts; setStatus mirrors every change to preferences so
     * other components can read it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // indicates whether a CANCEL action was initiated
    private volatile boolean cancelled = false;
    // Object that reads current playlist from file system, saves a playlist to file system
    // and can be cancelled.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Object that expands a playlist into another playlist, and can be cancelled
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * During construction, the name of the service is always set to "Radio191006_PlaylistManager".
     */
    public Radio191006_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio191006_PlaylistManager");
    }

    /**
     * Get the current playlist (or null if not set).
     *
     * @return current playlist (maybe null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Read the status of the service, regardless of whether it is running, by accessing persistence
     * preferences.
     *
     * @return the status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(preferencesName,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusName)) {
            // The stored string must match a PlaylistStatus constant name, or valueOf throws.
            // Renaming a constant makes a value already stored under the old name unreadable.
            result = PlaylistStatus.valueOf(prefs.getString(statusName,
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Read the status, and if it indicates saving or expanding is in progress,
     * then return true, else return false.
     *
     * @param contextWrapper context used to get preferences
     *
     * @return true if the service is most likely running an expanding or saving activity in the
     * background.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // The stored status outlives the process, so a status left at SAVING or EXPANDING by a
        // killed process still reads as in progress.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Read the status, and if it indicates expanding is in progress,
     *  then return true, else return false.
     *
     * @param contextWrapper context used to get preferences
     *
     * @return true if the service is most likely running an expanding activity in the
     * background.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Read the status, and if it indicates loading or expanding is in progress,
     * then return true, else return false.
     *
     * @param contextWrapper context used to get preferences
     *
     * @return true if the service is most likely running a loading or expanding activity in the
     * background.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Called just before the service is destroyed. Stops any loader or expander that is still at work.
     */
    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is not cancelled here, so a save in progress is
        // not cut off.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // the loader is still at work, so cancel it
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // the expander is still at work, so cancel it
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Load a playlist from a file, unless the file is older than the given period.
     *
     * @param filename name of file to load playlist from
     * @param stalePeriod time in milliseconds after which a file is considered stale
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long stalePeriod) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this,
                filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long timeFilePersisted = playlistLoader.timestamp;
                // A file with a modification time in the future gives a negative age and counts as
                // stale. For example, a file written 25 hours ago has an age of 90000000 ms, which
                // exceeds the 86400000 ms default.
                long timePersisted = now - timeFilePersisted;
                // A stalePeriod of zero or less turns off the staleness check.
                if (stalePeriod > 0 && (timePersisted < 0 || timePersisted > stalePeriod)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The file is only read when it is fresh. If the loader was cancelled or
                    // failed on open, result stays null and the status stays LOADING.
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not reported here. The caller sees a null result and broadcasts
            // PLAYLIST_NOT_LOADED with this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist theCurrentPlaylist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (theCurrentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(theCurrentPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this,
                    filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(broadcastPlaylistSaved);
                // Receivers must list CATEGORY_DEFAULT in their intent filters, since every
                // category on a broadcast must be matched.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extraFilename, filename);
                sendBroadcast(intent);
                // Returning here keeps the error status and error broadcast below for failures
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or an IOException. The filename in the error broadcast may
        // be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, theStatus.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached. The filename and playlist id are added only when they are
        // non-null.
        intent.putExtra(extraStatus,
            status.name());
        if (filename != null) {
            intent.putExtra(extraFilename,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId,
                playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     *
     * @param intent the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoadPlaylist.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraFilename);
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                long stalePeriod = intent.getLongExtra(extraStalePeriodMilliSecs,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newCurrentPlaylist = loadPlaylist(filename, stalePeriod);
                    // Cancellation is checked before the result. CANCEL sets all three signals, so
                    // any one of them counts.
                    if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (newCurrentPlaylist == null) {
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(broadcastPlaylistNotLoaded);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        broadcastNotLoaded.putExtra(extraStatus,
                            status.name());
                        broadcastNotLoaded.putExtra(extraFilename,
                            filename);
                        sendBroadcast(broadcastNotLoaded);
                    } else {
                        // broadcast that the playlist was successfully loaded
                        if (newCurrentPlaylist != null) {
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(broadcastPlaylistLoaded);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist already
                            // see the loaded playlist.
                            currentPlaylist = newCurrentPlaylist;
                            broadcastLoaded.putExtra(extraFilename,
                                filename);
                            sendBroadcast(broadcastLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (actionExpandPlaylist.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist theCurrentPlaylist = currentPlaylist;
                String playlistId;
                if (theCurrentPlaylist != null) {
                    playlistId = theCurrentPlaylist.id;

                    int filesResourceId = intent.getIntExtra(extraFilesResId,
                        0);
                    int titlesResourceId = intent.getIntExtra(extraTitlesResId,
                        0);
                    int descriptionsResourceId = intent.getIntExtra(extraDescriptionsResId,
                        0);
                    int trackTypesResourceId = intent.getIntExtra(extraTrackTypesResId,
                        0);
                    String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(extraSaveAfter,
                        false));
                    // A cancel received before this point skips reading the resources and building
                    // the playlist.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,theCurrentPlaylist.id);
                    } else if (theCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.name);
                            if (playlistExpander != null) {
                                // All four array ids must be supplied. The default 0 is not a
                                // valid resource id.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The expanded playlist keeps the metadata of the current one. The
                                // id and title come through the constructor.
                                playlistExpander.creator = theCurrentPlaylist.creator;
                                playlistExpander.image = theCurrentPlaylist.image;
                                playlistExpander.annotation = theCurrentPlaylist.annotation;
                                playlistExpander.info = theCurrentPlaylist.info;

                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // Cancellation wins over a built result, so a playlist built after a cancel is
                    // discarded.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast that the playlist was successfully expanded
                        if (newPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(broadcastPlaylistExpanded);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers read the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastExpanded.putExtra(extraPlaylistId,
                                newPlaylist.id);
                            sendBroadcast(broadcastExpanded);
                        }
                        // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING. The expanded broadcast has already gone out.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    // Expanding needs a current playlist. Without one, no playlist id is available
                    // for the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (actionSavePlaylist.equals(action)) {
                // SAVING is set even when the filename is invalid, so such a request goes from
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
            } else if (actionCancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called each time startService() is called. This is where a CANCEL action is handled,
     * since everything else runs on the worker thread.
     *
     * @param intent the action to perform.
     * @param flags The flags included with the start request: START_FLAG_RETRY or START_FLAG_REDELIVERY
     * @param startId A unique integer representing this specific request to start.
     * @return an integer value that describes what the system should do with the service if it kills that service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, while queued actions run one at a time on the worker thread. A
        // CANCEL handled only in onHandleIntent would wait for the current action to finish.
        if (intent != null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service, which also triggers onDestroy's cancellation of the loader and
            // expander.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
