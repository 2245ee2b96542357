package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread, so a cancel can arrive during work. The status is also
 * saved to SharedPreferences so other components can read it through readStatus.
 */
public class Radio191010_PlaylistManager extends IntentService {
	private static final String PREF_STATUS = "STATUS";
	public static final String TAG_STATUS = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager";
	
	/**
	 * An intent to load a playlist from a file
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.LOAD";
	  
	/**
	 * An intent to save a playlist to a file
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.SAVE";
	  
	/**
	 * An intent to expand a loaded playlist.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.EXPAND";
	  
	/**
	 * An intent to cancel loading or expanding a playlist
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.CANCEL";
	
	/**
	 * An extra identifying the name of the playlist file. For use with the ACTION_LOAD or ACTION_SAVE intents
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME";
	
	/**
	 * An extra providing the max age in milliseconds of the playlist file relative to the current date time.
	 * For use with the ACTION_LOAD intent
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The id of a playlist. Provided with the expanded and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra containing the resource Id for an array of media file names. For use with the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra containing the resource Id for an array of media file titles. For use with the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra containing the resource Id for an array of media file descriptions. For use with the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra containing the resource Id for an array of track types. For use with the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra containing a boolean indicating whether the playlist should be saved after expanding.
	 * For use with the ACTION_EXPAND intent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra used in a broadcast to provide the name of the playlist manager's current status
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS";
	
	/**
	 * Action broadcast after a playlist file has been successfully loaded. The filename
	 * of the loaded playlist is provided as an extra.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action broadcast if a playlist failed to load. Provides a status extra and the filename
	 * of the playlist which failed to load.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action broadcast after a playlist has been successfully expanded. The Id of the
	 * expanded playlist is provided as an extra.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action broadcast after a playlist has been successfully saved. The filename
	 * of the saved playlist is provided as an extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action broadcast when an operation of the playlist manager fails or is cancelled.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This is set on the main thread and read by the worker thread, which is why it is volatile.
	 * Only onStartCommand sets it, and only to true, so once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is static, so it outlives the service instance. A successful load or expand replaces
	 * it, and a save reads it.
	 */
	private static Playlist cachedPlaylist;

	public Radio191010_PlaylistManager() {
		super("Radio191010_PlaylistManager");
	}
	
	static Playlist getCachedPlaylist(){
		return cachedPlaylist;
	}

	/**
	 * On success this broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and a BROADCAST_ERROR with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}else{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio191010_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone. Only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(TAG_STATUS, MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor spe = sp.edit(); 
			if(spe != null){
				spe.putString(PREF_STATUS, status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * This returns UNKNOWN if no status was ever stored. The stored value is an enum name, so
	 * PlaylistStatus constants must keep their names for stored values to parse.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(TAG_STATUS, MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS)){
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The status extra is the current status, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge_Millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}else{
					playlist = loadPlaylist(filename, maxAge_Millis);
					// Cancellation is checked after loading returns, so a cancel during the load
					// wins and any loaded playlist is dropped.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if(playlist != null){
						if(playlist != null){
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get only the filename and fetch the playlist itself
							// through getCachedPlaylist.
							cachedPlaylist = playlist;
							i.putExtra(Radio191010_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}else{
						// loadPlaylist has already set the status (STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed), and that status
						// is sent in the extra.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Radio191010_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Radio191010_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works only on a playlist cached by an earlier load or expand.
				Playlist cached = getCachedPlaylist();
				if(cached == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}else{
					String playlistId = cached.id;
					// All four array ids are expected. A missing one defaults to 0, which is not a
					// valid resource id.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					final boolean cancelledBeforeExpanding = cancelled;
					if(cancelledBeforeExpanding){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cached.id);
					}else if(cached != null && getResources() != null){
						expander = new Playlist.PlaylistExpander(cached.id, cached.name);
						if(expander != null){
							String[] files = getResources().getStringArray(filesId);
							String[] titles = getResources().getStringArray(titlesId);
							String[] description = getResources().getStringArray(descriptionsId);
							String[] types = getResources().getStringArray(typesId);
							// The expanded playlist keeps the cached playlist's timestamps and max
							// age.
							expander.created = cached.created;
							expander.maxAge = cached.maxAge;
							expander.modified = cached.modified;
							expander.expires = cached.expires;
							playlist = expander.expand(files, titles, description, types).build();
						}
					}
					// This catches a cancel that arrived during expand(). The earlier check only
					// sees cancels made before the expander existed.
					if(cancelledBeforeExpanding){
						// Already reported by the earlier check.
					}else if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null){
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast, so receivers read the
							// expanded playlist.
							cachedPlaylist = playlist;
							i.putExtra(Radio191010_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// Saving runs after EXPANDED is broadcast. A save failure then sends its
						// own BROADCAST_ERROR.
						if(saveAfterExpanding){
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is cached at this moment, from an earlier load or expand.
				savePlaylist(getCachedPlaylist(), filename);
			} else if(ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any pending or running
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This returns null if loading fails, is cancelled, finds no file, or finds a file older than
	 * maxAge_Millis. Age is measured from just before the load to the loader's timestamp.
	 */
	private Playlist loadPlaylist(String filename, long maxAge_Millis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				long timestamp_Millis = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()){
					long age_Millis = timestamp_Millis - loader.timestamp;
					// A max age of zero or less turns off the staleness check. A negative age (a
					// timestamp in the future) counts as stale. For example, with a max of
					// 86400000 and a file saved 25 h ago, the age is 90000000, which is over the
					// max, so the status is STALE.
					if(maxAge_Millis > 0L && (age_Millis<0 || age_Millis > maxAge_Millis)){
						setStatus(PlaylistStatus.STALE);
					}else{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * These read the stored status, so no reference to the service is needed. A status left by an
	 * interrupted operation persists until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper cw){
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCachedPlaylist(Playlist playlist){
		cachedPlaylist = playlist;
	}
}
