/*
 * Runs playlist jobs (load from a file, expand the in-memory playlist from string-array resources,
 * save it) one intent at a time on an IntentService worker thread, and announces each outcome by
 * broadcast. The playlist being worked on is held in the static currentPlaylist, so a successful
 * load or expand replaces what a later expand or save uses. Each step's status goes to a field and
 * also to private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can report progress from any context. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev622020.app682037.Playlist.PlaylistExpander;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader;
import com.mivorio.dev622020.app682037.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191013_PlaylistManager extends IntentService
{
   /**
    * Name of the private preferences file holding the persisted status; setStatus writes it and
    * readStatus reads the same file.
    */
   private static final String PREFS_KEY = "com.mivorio.dev622020.app682037.Radio191013.PlaylistManager";
   /**
    * The status is stored under this key as the enum's name(), so valueOf can turn it back into a
    * PlaylistStatus.
    */
   private static final String PREFS_KEY_STATUS = "STATUS";

   /**
    * Shared by every instance and caller in the process and null until a load or expand succeeds
    * or setCurrentPlaylist is called; EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
    * them on the worker thread; cancelled is set only by CANCEL and never cleared within an
    * instance.
    */
   private volatile boolean cancelled;
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   /**
    * Mirrors the last value given to setStatus; it becomes the STATUS extra of broadcasts and
    * tells onDestroy whether a save is under way.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /** Name the worker thread for debugging. */
   public Radio191013_PlaylistManager()
   {
      super("Radio191013_PlaylistManager");
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   
   /**
    * Returns a playlist only when the loader ends neither cancelled nor failed and its timestamp
    * is within maxAgeMillis; otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING set, or
    * with the caller's LOADING left in place. The loader is kept in the field so a CANCEL can
    * reach it while load runs.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      
      loader = new PlaylistLoader();
      
      if (loader != null)
      {
         try
         {
            // The clock is read before loading, so time spent loading is not counted in the age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long age = currentTime - loader.timestamp;
               // A maxAgeMillis of zero or less turns the check off, and a negative age (timestamp
               // later than now) counts as stale; with the default 86,400,000 ms, a file stamped
               // 90,000,000 ms ago gives STALE and a null playlist.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
               {
                  this.setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   
   /**
    * Returns the status last committed by setStatus, or UNKNOWN if none was ever stored; being
    * static, it works from any component's context without a live service instance.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = context.getSharedPreferences(Radio191013_PlaylistManager.PREFS_KEY,
            MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(Radio191013_PlaylistManager.PREFS_KEY_STATUS))
         {
            status = PlaylistStatus.valueOf(
                  prefs.getString(Radio191013_PlaylistManager.PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
         }
      }
      
      return status;
   }


   /**
    * Seeds the playlist that a later EXPAND or SAVE intent works on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      Radio191013_PlaylistManager.currentPlaylist = playlist;
   }
   
    
   /**
    * Writes the playlist through a new PlaylistLoader built around it and broadcasts
    * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
    * IOException set ERROR_SAVING and broadcast ERROR instead. The loader field is replaced, so a
    * CANCEL reaches the saving loader, while onDestroy spares it as long as the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);

         loader = new PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               
               // SAVED is stored before the broadcast, so receivers that call readStatus already
               // see it.
               setStatus(PlaylistStatus.SAVED);

               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }	
   

   /**
    * commit writes synchronously, so the new status is persisted before the caller's next
    * broadcast and any readStatus elsewhere returns it.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      
      SharedPreferences prefs = getSharedPreferences(Radio191013_PlaylistManager.PREFS_KEY,
            MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(Radio191013_PlaylistManager.PREFS_KEY_STATUS, status.name());
            prefsEditor.commit();
         }
      }
   }
   
   
   /**
    * Every failure uses the one ERROR action; receivers tell failures apart by the STATUS extra,
    * which is whatever setStatus last stored, so callers set the status first. FILENAME and
    * PLAYLIST_ID are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      // Notify listeners of the error and the current status
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(broadcastIntent);
   }
   
   
   /**
    * These checks read the persisted status rather than the field, so they answer without a
    * running service, and a value stored by an earlier run counts the same.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   

   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   
   /**
    * Loader cancellation is done by setting its state directly, while the expander has its own
    * cancel; each is touched only if pending or running.
    */
   @Override
   public void onDestroy()
   {
      // Don't cancel a save in progress
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
         {
            loader.state = LoaderState.CANCELLED;
         }
      }
      
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   
   /**
    * Runs on the worker thread, one queued intent at a time, and dispatches on the action string;
    * a null intent or unknown action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         
         if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is stored before the filename check, so an empty filename passes through
            // LOADING before ending at ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               
               // A cancel can arrive while loadPlaylist runs; it is reported as CANCELLED_LOADING
               // and wins even if a playlist was read, which is then dropped.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load, which
                  // leaves LOADING; the STATUS extra tells receivers which.
                  if (playlist == null)
                  {
                     // Notify listeners the playlist was not loaded
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS", status.name());
                     broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcastIntent);
                  }
                  else
                  {
                     if (playlist != null)
                     {
                        // Notify listeners the playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, the outer else reports ERROR_EXPANDING with neither
            // filename nor id.
            Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            String playlistName = null;
            
            if (playlist != null)
            {
               playlistName = playlist.id;
               int filesId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME");
               // Only an empty filename turns saving off here; a missing filename with the flag
               // set reaches savePlaylist, which reports ERROR_SAVING.
               boolean savePlaylist = (!"".equals(filename) &&
                     intent.getBooleanExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
               
               // Copied once so the later check sees the same value; a cancel arriving during
               // expansion is caught through expander.isCancelled, because onStartCommand also
               // cancels the expander.
               final boolean cancelledBeforeExpanding = cancelled;
               if (cancelledBeforeExpanding)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else
               {
                  if (playlist != null)
                  {
                     Resources res = getResources();
                     if (res != null)
                     {
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                           // The four arrays come from this service's resources by the ids in the
                           // extras, and the playlist's metadata is copied onto the expander
                           // before expand and build produce the new playlist.
                           String[] files = res.getStringArray(filesId);
                           String[] titles = res.getStringArray(titlesId);
                           String[] descriptions = res.getStringArray(descriptionsId);
                           String[] trackTypes = res.getStringArray(trackTypesId);
                           expander.mediaType = playlist.mediaType;
                           expander.description = playlist.description;
                           expander.title = playlist.title;
                           expander.imageUrl = playlist.imageUrl;
                           newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }      
                     }
                  }
               }
               
               if (cancelledBeforeExpanding)
               {
                  // The cancel has already been reported above.
               }
               else if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else
               {
                  if (newPlaylist == null)
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistName);
                  }
                  else
                  {
                     // Status then runs EXPANDED and, if saving is on, SAVING followed by SAVED or
                     // ERROR_SAVING; the EXPANDED broadcast goes out before the save starts.
                     setStatus(PlaylistStatus.EXPANDED);
                     
                     if (newPlaylist != null)
                     {
                        // Notify listeners the playlist was expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                     }
                     
                     if (savePlaylist)
                     {
                        savePlaylist(newPlaylist, filename);
                     }
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.SAVE".equals(action))
         {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist turns this SAVING
            // into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Radio191013_PlaylistManager.currentPlaylist,
                  intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent, so
    * a CANCEL flags the job running now instead of waiting behind it; the CANCEL intent is still
    * queued and later does nothing there.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         
         if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
        
      return super.onStartCommand(intent, flags, startId);
   }
}
