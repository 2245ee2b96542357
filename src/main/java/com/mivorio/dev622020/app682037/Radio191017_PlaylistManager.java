/*
 * Runs playlist work as a background service driven by LOAD, EXPAND, SAVE and CANCEL intents, and
 * reports each outcome as a broadcast. LOAD reads a saved playlist and accepts it only if it is
 * young enough. EXPAND builds a larger playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. The current playlist lives in a static
 * field that load and expand replace and that expand and save read. Each status change is also
 * written to private shared preferences, so other components can query progress through the static
 * helpers without a reference to the service.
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

public class Radio191017_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile. It is never reset, so once set, every later LOAD in this instance ends as
     * CANCELLED_LOADING, and every EXPAND that finds a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Kept in memory for onDestroy and for the STATUS extra that broadcastError and the not-loaded
     * broadcast send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader the latest load or save created; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives one service instance and is shared across the process; not volatile.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio191017_PlaylistManager() {
        super("Radio191017_PlaylistManager");
    }

    /**
     * Returns null for every outcome except a fresh load. A cancelled or failed loader sets no
     * status, leaving the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeInMillis)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {

                // Taken before the load so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, sourceFilename);

                if (playlistStore.isCancelled() ||
                        playlistStore.hasFailed()) {
                } else {

                    // With the default one-day limit of 86,400,000 ms, a playlist saved 3,600,000
                    // ms ago is FRESH and one saved 90,000,000 ms ago is STALE. A timestamp ahead
                    // of now gives a negative age, which is also STALE.
                    long age = now - playlistStore.timestamp;

                    // A non-positive max age accepts a saved playlist of any age.
                    if ((maxAgeInMillis <= 0L) ||
                            ((age >= 0L) && (age <= maxAgeInMillis))) {

                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnpe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN until some status has been stored. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static void setCurrentPlaylist( Playlist currPl) {
        currentPlaylist = currPl;
    }

    /**
     *
     * @param thisPLaylist the playlist to save
     * @param targetFile the target file name
     */
    private void savePlaylist( Playlist thisPLaylist, String targetFile) {
        // A null playlist or a null or empty target falls through to ERROR_SAVING, as does an
        // IOException. Only success returns early.
        if ((thisPLaylist != null) && (targetFile != null) &&
                !"".equals(targetFile)) {
            // Needed even though the SAVE action already set SAVING, because on the
            // expand-then-save path this is what replaces EXPANDED. It also makes onDestroy leave
            // a running save alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(thisPLaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, targetFile);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", targetFile);

                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFile, null);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value once this returns. Callers set
     * status before broadcasting, so receivers that query it see the matching state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev622020.app682037.Radio191017.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers, this reads the persisted status rather than the field, so it works
     * from any context in the app.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Loader cancellation is skipped while status is SAVING, so a save in progress is not marked
     * cancelled. Pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService runs this on one worker thread, one intent at a time. CANCEL takes effect in
     * onStartCommand, which is why its branch here is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String sourceFilename = intent.getStringExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in int
                // arithmetic before widening to long.
                final long maxAge = intent.getLongExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((sourceFilename != null) &&
                        !"".equals(sourceFilename)) {
                    Playlist playlist = loadPlaylist(sourceFilename, maxAge);

                    // A cancel flag, a cancelled loader or a cancelled expander left over from an
                    // earlier EXPAND all turn the load into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (!cancelled &&
                            ((playlistStore == null) || !playlistStore.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before broadcasting so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", sourceFilename);

                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The STATUS extra carries what loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", sourceFilename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFilename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilename, null);
                }

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured up front so the error broadcasts below name the source playlist.
                    String sourcePlaylistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterIndicator = false;

                    String filename = intent.getStringExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test, so the save flag is read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterIndicator = intent.getBooleanExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Read once so the check here and the outcome check below agree, even if
                    // CANCEL sets the flag mid-expansion. A later cancel is instead seen through
                    // the expander's own cancelled state.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Id and name go through the constructor, and the remaining
                            // descriptive fields are copied just below, before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,  currentPlaylist.name);

                            if (playlistExpander != null) {
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, types.
                                String[] trackFilenames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.artwork = currentPlaylist.artwork;

                                expandedPlaylist = playlistExpander.expand(trackFilenames, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Outcomes are checked in this order: an early cancel, a cancel during
                    // expansion, success, then a generic ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // The cancel has already been reported above.
                    } else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after this
                        // step the persisted status no longer reads EXPANDED.
                        if (saveAfterIndicator) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra( "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");

                // A null current playlist gives ERROR_SAVING with an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can reach work already
     * running in onHandleIntent. The super call still queues the intent, which then reaches the
     * empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
