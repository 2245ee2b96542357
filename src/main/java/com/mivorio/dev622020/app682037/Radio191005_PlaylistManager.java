/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * builds a fuller playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist. Each outcome is reported by broadcast. Every status change is written both to
 * a field and to SharedPreferences, so the static helpers can query progress from any context. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a LOAD or
 * setPlaylist call must come first for them to have anything to work on. CANCEL is intercepted in
 * onStartCommand on the main thread, and it sets flags that the worker checks once its load or
 * expand returns.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191005_PlaylistManager extends IntentService {

  public static final String INTENT_PREFS_FILE = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager";
  public static final String INTENT_PREFS_KEY_STATUS = "STATUS";

  public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.ERROR";
  public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.CANCEL";
  public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.EXPAND";
  public static final String INTENT_ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.LOAD";
  public static final String INTENT_ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.SAVE";

  public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
  public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
  public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
  public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
  public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
  public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Shared by all instances of the service and by callers through getPlaylist and setPlaylist. The
   * service replaces it only after a successful load or expand.
   */
  private static Playlist currentPlaylist;

  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Nothing shown clears it for the life of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Holds the loader from the latest load or save, so that onStartCommand and onDestroy can mark
   * it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * In-memory copy of the last status passed to setStatus. Broadcasts read it for their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio191005_PlaylistManager() {
    super("Radio191005_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the stored playlist only if the load was neither cancelled nor failed and the file is
   * fresh enough; otherwise it returns null. A cancelled or failed load leaves the caller's
   * LOADING status in place, while a stale, missing or unreadable file sets STALE, NOT_FOUND or
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist( String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Captured before the load, so the time spent reading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled()) {
          if (!playlistStore.hasFailed()) {
            long age = now - playlistStore.timestamp;
            // A maxAge of zero or less disables the age check. With the default maxAge of
            // 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge, so the
            // result is STALE and null. A timestamp later than now gives a negative age and is
            // also treated as stale.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
              playlist = playlistStore.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            } else { // stale
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, which always stores an enum name. It returns UNKNOWN
   * when there is no prefs file or no key.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(INTENT_PREFS_FILE, 0);
    if (prefs != null && prefs.contains(INTENT_PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(INTENT_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast, without touching storage. Otherwise the status moves through SAVING to SAVED,
   * followed by a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if an IOException occurs.
   */
  private void savePlaylist( Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is updated before the prefs write. commit is synchronous, so a getStatus call from
   * another component sees the new value as soon as this returns, at the cost of blocking the
   * calling thread.
   */
  private void setStatus( PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(INTENT_PREFS_FILE, 0);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(INTENT_PREFS_KEY_STATUS, newStatus.name());
        prefsEdit.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current field, so every caller sets the failure status before
   * calling this.
   */
  private void broadcastError( String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus savedStatus = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
    // save.
    return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus savedStatus = getStatus(context);
    return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader is left running while the status is SAVING, so a write in progress is not cut
    // short. Any other pending or running loader is stopped by setting its state directly.
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread, handling one queued intent at a time.
    if (intent != null) {
      String action = intent.getAction();
      if (INTENT_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
        long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist( filename, maxAge);
          // Cancellation wins over every load result. The expander check can see an expander left
          // over from an earlier EXPAND handled by this instance.
          if (this.cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          } else { // status == PlaylistStatus.FRESH
            // Stored before the broadcast, so receivers that call getPlaylist see the new
            // playlist.
            setPlaylist(playlist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if (INTENT_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on the shared playlist. When there is none, control falls to the final
        // else, which reports ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String id = null;
        if (playlist != null) {
          id = playlist.id;
          // All four array resource ids default to 0 when the extra is absent, and the four arrays
          // are passed together to expand.
          int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
          // Saving requires the flag and a non-empty filename. A null filename passes this test,
          // and savePlaylist then rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
          // Snapshot of the cancel flag, so that a cancel seen before expanding is reported once
          // and expansion is skipped.
          final boolean cancelledBeforeExpanding = cancelled;
          if (cancelledBeforeExpanding) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander receives the id and name; the lines below copy the remaining metadata
              // from the source playlist.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander;
                playlistExpander2.description = playlist.description;
                playlistExpander2.author = playlist.author;
                playlistExpander2.artwork = playlist.artwork;
                playlistExpander2.link = playlist.link;
                expandedPlaylist = playlistExpander2.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Outcomes are checked in order: cancelled before starting, cancelled during expansion,
          // no result, and success.
          if (cancelledBeforeExpanding) {
              // The cancel has already been reported above.
          } else if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Playlist playlist2 = expandedPlaylist;
              // Replaces the shared playlist before the broadcast that carries the new playlist's
              // id.
              setPlaylist(playlist2);
              broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (INTENT_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is in the shared field; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
      } else if (INTENT_ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy. The flags are checked after the loader or expander returns, and
    // stopSelf leads to onDestroy.
    if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
