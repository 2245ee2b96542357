/*
 * Runs playlist jobs on a worker thread in the order their intents arrive, and reports each
 * outcome through broadcasts. onHandleIntent picks a job by the intent's action: load reads a file
 * through Playlist.PlaylistLoader and checks how old it is, expand builds a new playlist from
 * string-array resources through Playlist.PlaylistExpander and can then save it, and save writes
 * the current playlist. The static currentPlaylist field passes results between jobs and to
 * callers. Progress is kept both in the volatile status field and in SharedPreferences under
 * "STATUS", so the static helpers can read it from any context. Cancel intents are handled in
 * onStartCommand, which flags the loader and the expander while onHandleIntent may still be busy
 * with an earlier intent.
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

public class Radio191012_PlaylistManager extends IntentService {
   /**
    * setStatus and getStoredStatus must both use this preferences name, so that a status written
    * by the service can be read by the static helpers.
    */
   private static final String PREFS_NAME = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager";

   /**
    * onHandleIntent matches these action strings; ACTION_CANCEL takes effect only in
    * onStartCommand.
    */
   private static final String ACTION_LOAD =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.CANCEL";

   /**
    * Every broadcast is sent with CATEGORY_DEFAULT; BROADCAST_ERROR carries EXTRA_STATUS, plus the
    * filename or playlist id when the caller passes one.
    */
   private static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR =
      "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.ERROR";

   /**
    * When the resource-ID extras are missing from an incoming intent they are read as 0, and a
    * missing max-age extra falls back to DEFAULT_CACHE_LIFETIME_MILLISECS.
    */
   private static final String EXTRA_STATUS =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILENAME =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS =
       "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * 24 × 60 × 60 × 1000 = 86400000 ms, one day; a load intent with no max-age extra uses this.
    */
   private static final long DEFAULT_CACHE_LIFETIME_MILLISECS = 86400000L;

   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio191012_PlaylistManager() {
      super("Radio191012_PlaylistManager");
   }

   // Current Playlist object
   private static Playlist currentPlaylist = null;
   /**
    * Returns the playlist from the last successful load or expand, or the one passed to
    * setCurrentPlaylist, and null before any of these. Being static, it outlives each service
    * instance.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Volatile because the worker thread replaces it while onStartCommand and onDestroy mark it
    * cancelled from the main thread.
    */
   private volatile Playlist.PlaylistLoader fileStore;
   /**
    * Returns a playlist only when the file was read, the loader is neither cancelled nor failed,
    * and the age test passes; otherwise it returns null. If the loader is cancelled or fails
    * without throwing, the status set by the caller (LOADING) is left as it is, and the caller
    * reports from there.
    */
   private Playlist loadPlaylist(
         final String filename,
         final long maxPlaylistAgeMillisecs
   ){
      Playlist playlist = null;
      // Load the playlist
      fileStore = new Playlist.PlaylistLoader();
      if (fileStore != null) {
         try {
            // Check time now
            long now = System.currentTimeMillis();

            // Read the playlist file
            fileStore.load(this, filename);

            // Load the playlist if it has been read
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
               // Check the age of the file
               long fileAge = now - fileStore.timestamp;
               // A max age of zero or less turns the age test off. A future timestamp gives a
               // negative age and counts as stale. Example: with max 86400000, a file stamped
               // 90000000 ms before now has age 90000000 > max, so it is STALE and null is
               // returned.
               if (
                  maxPlaylistAgeMillisecs <= 0 ||
                  (fileAge >= 0 && fileAge <= maxPlaylistAgeMillisecs)
               ) {
                  // Create playlist from file store
                  playlist = fileStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException e) {
            // The caller then sends BROADCAST_PLAYLIST_NOT_LOADED carrying NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN if there are no prefs or no "STATUS" key. The stored string must be a
    * PlaylistStatus constant name, as setStatus writes it, because valueOf accepts nothing else.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs =
              context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String statusString =
                 prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusString);
      }

      return status;
   }

   static void setCurrentPlaylist(final Playlist cp) {
      currentPlaylist = cp;
   }

   /**
    * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns. A null
    * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and an
    * error broadcast.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      // Save the current playlist to the file
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         fileStore = new Playlist.PlaylistLoader(playlist);
         if (fileStore != null) {
            try {
               fileStore.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               // Broadcast that playlist saved
               Intent messageIntent = new Intent();
               messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Add the data
               messageIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(messageIntent);
               // Returning here skips the error path below, which would otherwise overwrite SAVED.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      // Broadcast an error
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates both the in-memory and the persisted copy. commit writes synchronously, so the new
    * value is stored before the broadcast that follows, and receivers calling isLoading or
    * isSaving see it.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;

      SharedPreferences prefs =
         getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS comes from the current status, so callers set the failure status first and then
    * call this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent messageIntent = new Intent();
      messageIntent.setAction(BROADCAST_ERROR);
      messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // Add the data
      messageIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         messageIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      sendBroadcast(messageIntent);
   }

   /**
    * Reads the persisted status, so it works from any context, even when no service instance is
    * running.
    */
   static boolean isExpanding(ContextWrapper context) {
      return PlaylistStatus.EXPANDING == getStoredStatus(context);
   }

   /**
    * EXPANDING counts as loading here.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStoredStatus(context);
      return PlaylistStatus.LOADING == status ||
             PlaylistStatus.EXPANDING == status;
   }

   /**
    * EXPANDING also counts as saving, because an expand can end with a save.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStoredStatus(context);
      return PlaylistStatus.SAVING == status ||
             PlaylistStatus.EXPANDING == status;
   }

   /**
    * Set only by a cancel intent in onStartCommand and never reset in this instance; the expand
    * branch reads it once before it starts work.
    */
   private volatile boolean cancelled = false;
   private volatile Playlist.PlaylistExpander expander;

   @Override
   public void onCreate(){
      super.onCreate();
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches the loader's state
    * and the expander while onHandleIntent is still running an earlier job. The cancel intent is
    * still passed to super and queued, but onHandleIntent does nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (fileStore != null) {
               fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
      // While the status is SAVING the loader is left alone; otherwise only a loader that is still
      // pending or running is marked cancelled.
      if (PlaylistStatus.SAVING != this.status) {
         if (
            fileStore != null &&
            (fileStore.isPending() || fileStore.isRunning())
         ) {
            // Cancel the playlist loader
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      // Only an expander that is pending or running is cancelled, so a finished one keeps its
      // result state.
      if (
         expander != null &&
         (expander.isPending() || expander.isRunning())
      ) {
         // Cancel the playlist expander
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs =
               intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS,
                  DEFAULT_CACHE_LIFETIME_MILLISECS
               );
            // A null or empty filename fails at once with ERROR_LOADING, without calling
            // loadPlaylist.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               // Attempt to load the playlist
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Report a cancellation of the service, the loader or the expander
               if (
                  cancelled ||
                  (fileStore   != null && fileStore.isCancelled()) ||
                  (expander != null && expander.isCancelled())
               ) {
                  // A cancel flag from any source wins, even if a playlist was loaded; the loaded
                  // playlist is then dropped and does not become currentPlaylist.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  // Broadcast that playlist loaded
                  if (null != playlist) {
                     // currentPlaylist is replaced before the broadcast is sent, so receivers can
                     // read it through getCurrentPlaylist; the status stays FRESH as loadPlaylist
                     // set it.
                     Intent messageIntent = new Intent();
                     messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stash a reference to the playlist in a static object
                     Radio191012_PlaylistManager.currentPlaylist = playlist;
                     // Add the data
                     messageIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(messageIntent);
                  }
               } else {
                  // EXTRA_STATUS tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                  // the loader failed without throwing.
                  Intent messageIntent = new Intent();
                  messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Add the data
                  messageIntent.putExtra(EXTRA_STATUS, status.name());
                  messageIntent.putExtra(EXTRA_FILENAME, filename);

                  sendBroadcast(messageIntent);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
            // first; otherwise the else branch below reports ERROR_EXPANDING with no extras.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               // Kept because playlist may be null after expansion, yet the error broadcasts below
               // still need the original id.
               final String playlistId = playlist.id;
               final int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
               // A save needs the flag set and a non-empty filename. A null filename passes this
               // test, since "".equals(null) is false, but savePlaylist then rejects it with
               // ERROR_SAVING.
               boolean save =
                  (!"".equals(filename)) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Expand the playlist
               final boolean cancelledBeforeExpanding = cancelled;
               // cancelled is read only once; the same snapshot decides the report below, so a
               // cancel caught here is broadcast once.
               if (cancelledBeforeExpanding) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  playlist = null;
               } else if (playlist != null) {
                  // Retrieve the string arrays to be used in expanding the playlist
                  Resources res = getResources();
                  if (res != null) {
                     // Create the expander
                     expander = new Playlist.PlaylistExpander(
                        playlist.id,
                        playlist.name
                     );
                     if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions =
                           res.getStringArray(descriptionsResId);
                        String[] trackTypes =
                           res.getStringArray(trackTypesResId);
                        // Pass the playlist's default values on to the expander
                        expander.defaultArtist = playlist.defaultArtist;
                        expander.defaultGenre = playlist.defaultGenre;
                        expander.defaultAlbum = playlist.defaultAlbum;
                        expander.defaultImage = playlist.defaultImage;

                        // The four resource arrays go to the expander, and the playlist it builds
                        // replaces the working playlist.
                        playlist =
                           expander.expand(
                              files,
                              titles,
                              descriptions,
                              trackTypes
                           ).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               }

               // If expanding got cancelled then the expander will be non-null
               // and will indicate its been cancelled
               if (cancelledBeforeExpanding) {
                  // The cancel has already been reported above.
               } else if (expander != null && expander.isCancelled()) {
                  // A cancel that arrived during expansion is reported with the id of the original
                  // playlist.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {
                  // On success the expanded playlist becomes currentPlaylist and is broadcast with
                  // its id.
                  setStatus(PlaylistStatus.EXPANDED);
                  // Broadcast that playlist expanded
                  if (null != playlist) {
                     Intent messageIntent = new Intent();
                     messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stash a reference to the playlist in a static object
                     Radio191012_PlaylistManager.currentPlaylist = playlist;
                     // Add the data
                     messageIntent.putExtra(
                        EXTRA_PLAYLIST_ID, playlist.id
                     );
                     sendBroadcast(messageIntent);
                  }
                  // Save the expanded playlist now if requested
                  if (save) {
                     // savePlaylist then sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                     // does not stay as the stored status.
                     savePlaylist(playlist, filename);
                  }
               } else {
                  // Failed to get a playlist object back from the playlist expander
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  // Reached when there are no resources, no expander, or the build returned null.
                  broadcastError(null, playlistId);
               }
            } else {
               // The playlist can't go expanding without a playlist defined
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist under the given filename; savePlaylist sets SAVING again and
            // handles a null playlist or a bad filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
               currentPlaylist,
               intent.getStringExtra(EXTRA_FILENAME)
            );
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

}
