/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each of these is started by an
 * action intent and answered by a broadcast. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers can read progress through any context
 * without a service instance. The loaded or expanded playlist lives in a static field that EXPAND
 * and SAVE read, so EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist.
 * CANCEL is intercepted in onStartCommand so it can flag work that is already running.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191020_PlaylistManager extends IntentService {

  private static final String PREFS_NAME = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager";

  public static final String PREF_STATUS = "STATUS";

  /**
   * Available actions.
   */
  public static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.CANCEL";

  /**
   * Available broadcast actions.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.ERROR";

  /**
   * Intent extras.
   */
  public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Default maximum age of a playlist in milliseconds (= 24 h).
   */
  private static final long DEFAULT_MAX_AGE = 24 * 3600000;

  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Loads and saves the playlist file.
   */
  private volatile Playlist.PlaylistLoader store;

  /**
   * Expands the playlist from resources.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Current status.
   */
  private volatile PlaylistStatus status;

  /**
   * Set when a cancel action was received.
   */
  private volatile boolean cancelled;

  public Radio191020_PlaylistManager() {
    super("Radio191020_PlaylistManager");
    // Only the in-memory field starts as UNKNOWN. The value in preferences keeps whatever an
    // earlier instance wrote until the first setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Loads a playlist.
   *
   * @param filename
   *          the filename of the playlist.
   * @param maxAge
   *          the maximum age in milliseconds, 0 or less for no limit.
   * @return the loaded playlist, null if it is stale, the operation was cancelled or an error occurred.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // The time is taken before the file is read, so the age is measured from the moment
        // loading began.
        long now = System.currentTimeMillis();
        //  Load the file.
        store.load(this, filename);
        // If the loader reports cancellation or failure, no status is set here, so the caller's
        // LOADING remains and null is returned.
        if (!store.isCancelled() && !store.hasFailed()) {
          long age = now - store.timestamp;
          // Example: with the default maxAge of 86,400,000 and a timestamp 90,000,000 ms old, the
          // age exceeds the limit and the result is STALE with a null playlist. A negative age,
          // meaning a timestamp later than now, is also treated as stale. A maxAge of 0 or less
          // skips the check.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            //  The playlist timed out.
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException error) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException error) {
        error.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the last saved status from shared preferences.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        // The stored text must be the name of a PlaylistStatus constant, which setStatus always
        // writes, because valueOf accepts nothing else.
        String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusString);
      }
    }
    return result;
  }

  /**
   * Defines the current playlist.
   *
   * @param playlist
   *          the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the specified playlist to a file.
   *
   * @param playlist
   *          the playlist to save.
   * @param filename
   *          the filename of the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename reaches broadcastError as given. A null filename is then left out
    // of the error intent.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is recorded before writing starts so that onDestroy recognises a save in progress and
    // leaves the loader running.
    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) {
      return;
    }
    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      //  Broadcast the success of the operation so that other components get notified.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
    } catch (IOException error) {
      error.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Saves the specified status to shared preferences.
   *
   * @param newStatus
   *          the status to save.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so a receiver that calls getStatus after the following
        // broadcast sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error together with the current status.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status before calling this, so the STATUS extra carries the specific error
    // or cancel reason.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * These helpers read the persisted status, not the field, so they work from any component even
   * when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.IntentService#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.IntentService#onDestroy()
   */
  @Override
  public void onDestroy() {
    // The loader is cancelled on destruction only when the status is not SAVING. The expander is
    // cancelled regardless of the status.
    if (status != PlaylistStatus.SAVING) {
      //  Cancel the loading operation but not a saving operation!
      if (store != null && (store.isPending() || store.isRunning())) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Resources resources = null;
    Playlist playlist = null;
    if (intent == null) {
      return;
    }
    final String action_ = intent.getAction();

    if (ACTION_LOAD.equals(action_)) {

      // LOADING is persisted before the filename is validated so that isLoadingOrExpanding reports
      // true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra falls back to the 24 h default. Sending 0 disables the age limit.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAge);
      // cancelled is set only in onStartCommand and is never cleared, so once set, every later
      // LOAD on this instance ends here with CANCELLED_LOADING.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if ((store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
        if (playlist != null) {
          if (playlist != null) {
            //  Broadcast the success of the operation so that other components get notified.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only on a successful load. Stale, missing and failed
            // loads keep the previous one.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        } else {
          //  Broadcast the failure of the operation so that other components get notified.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
          // reported failure or cancellation without throwing.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
      } else {
        //  The operation has been cancelled by a stop order. No exception was thrown, we need to broadcast.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }

    } else if (ACTION_EXPAND.equals(action_)) {

      setStatus(PlaylistStatus.EXPANDING);
      // The static field is copied once, so a concurrent setCurrentPlaylist cannot change the
      // source partway through the expansion.
      final Playlist source = currentPlaylist;
      if (source == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String currentPlaylistId = source.id;
      // A missing resource id extra yields 0, which is passed directly to getStringArray.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving requires the flag to be set and the filename to be non-empty. A null filename
      // passes this test, and savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
          false);
      // The flag is captured once so the outcome checks below know whether the cancellation was
      // already broadcast and do not report it twice.
      final boolean cancelledBeforeExpanding = cancelled;
      if (cancelledBeforeExpanding) {
        playlist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
      } else if (source == null || (resources = getResources()) == null) {
        playlist = null;
      } else {
        // The new playlist keeps the source's id and name, and the metadata copied below, so only
        // the track list comes from the resources.
        expander = new Playlist.PlaylistExpander(source.id, source.name);
        if (expander != null) {
          final String[] files = resources.getStringArray(filesResId);
          final String[] titles = resources.getStringArray(titlesResId);
          final String[] descriptions = resources.getStringArray(descriptionsResId);
          final String[] trackTypes = resources.getStringArray(trackTypesResId);
          expander.description = source.description;
          expander.author = source.author;
          expander.copyright = source.copyright;
          expander.imageUrl = source.imageUrl;
          // The four arrays are passed as read from the resources, in the order files, titles,
          // descriptions, track types.
          playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // The checks run in this order: an early cancel, then cancellation of the expander during
      // the run, then success, then failure.
      if (cancelledBeforeExpanding) {
          // The cancel has already been reported above.
      } else if (expander != null && expander.isCancelled()) {
        //  The operation has been cancelled by a stop order. No exception was thrown, we need to broadcast.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        if (playlist != null) {
          //  Broadcast the success of the operation so that other components get notified.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the shared one before the broadcast, so receivers that
          // call getCurrentPlaylist see it.
          setCurrentPlaylist(playlist);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          sendBroadcast(broadcast);
        }
        if (saveAfterExpanding) {
          // The save runs after the EXPANDED broadcast and reports its own outcome through
          // PLAYLIST_SAVED or ERROR.
          savePlaylist(playlist, filename);
        }
      } else {
        // This branch is also reached when getResources returns null, because then no playlist was
        // built.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
      }

    } else if (ACTION_SAVE.equals(action_)) {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing filename makes savePlaylist report ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

    } else if (ACTION_CANCEL.equals(action_)) {
      //  Nothing to do here, cancelling is handled in onStartCommand().
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
    // the cancelled flag and the loader and expander fields are volatile to make these writes
    // visible there. The CANCEL intent is still passed to super, which queues it, and
    // onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service triggers onDestroy, which cancels the loader and expander again.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
