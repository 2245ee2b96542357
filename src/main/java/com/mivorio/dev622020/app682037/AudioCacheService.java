/*
 * Keeps a map of remote audio URIs to cache entries, starts helper services by intent to download
 * files, save the map and load the map, and turns their broadcasts into entry state changes and
 * its own broadcasts. onCreate installs a status listener on the map and registers three
 * receivers, one for each helper. onStartCommand routes incoming actions to download,
 * deleteCachedFile, saveCache and loadCache. Saving and loading are tracked by flag and file name,
 * and pendingFileName lets setCacheFile save the current file before loading another. onDestroy
 * unregisters the receivers, saves the loaded file and drops the map.
 */
package com.mivorio.dev622020.app682037;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev622020.app682037.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the same interface as the map it holds, so callers can query entries through the
 * service. Every query delegates to cache and falls back to a neutral value (empty item, "", false
 * or NONE) once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements PlaybackTimer {
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are accepted there but do nothing.
	 */
	public static final String ACTION_START = "com.mivorio.dev622020.app682037.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev622020.app682037.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev622020.app682037.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev622020.app682037.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE = "com.mivorio.dev622020.app682037.AudioCache.action.DELETE";
	private final Handler handler = new Handler();
	/**
	 * Optional outside listener, called after each status broadcast; may be null.
	 */
	private StatusListener listener;
	/**
	 * Name of the file whose contents are in cache; it stays empty until a load succeeds, and
	 * setCacheFile treats empty as "nothing to save first".
	 */
	private String loadedFileName = "";
	/**
	 * Set by saveCache and cleared by the saver receiver on any outcome; savingFileName is what
	 * the receiver matches replies against.
	 */
	private boolean saving;
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;
	/**
	 * File to load once the running save reports back; set by setCacheFile and consumed by the
	 * saver receiver or by loadCache.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Turns downloader broadcasts into cache changes; URIs that are empty or not already in the
	 * map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Forwards the event under this service's own action with the same URI and path, so
			// display code only listens to this service.
			if ("com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.hasItem(uri)) {
					String path = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					Intent displayIntent = new Intent();
					displayIntent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.DOWNLOADING");
					displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
					displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", uri);
					displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.TO_PATH", path);
					sendBroadcast(displayIntent);
				}
			}
			// An action matches at most one of these strings, so only one branch runs even though
			// this test is not chained to the one above.
			if ("com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.hasItem(uri)) {
					String path = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.TO_PATH");
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					// AUTOPLAY from the downloader is passed through unchanged, so the receiver of
					// the DOWNLOADED broadcast can decide whether to start playback.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
					Intent displayIntent = new Intent();
					displayIntent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.DOWNLOADED");
					displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
					displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", uri);
					displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.TO_PATH", path);
					displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", autoPlay);
					sendBroadcast(displayIntent);
				}
			} else if ("com.mivorio.dev622020.app682037.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.hasItem(uri)) {
					cache.setStatus(uri, CacheState.CANCELLED);
				}	
			} else if ("com.mivorio.dev622020.app682037.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && cache.hasItem(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					// The one-argument broadcastError puts its argument in the FILE extra, so the
					// downloader's message travels there rather than in ERROR_MESSAGE.
					if ((message != null) && (message.length() > 0)) {
						broadcastError(message);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * All three outcomes end a save the same way: report it, clear the saving state, then start
	 * any load queued by setCacheFile. Example: with a.dat loaded, setCacheFile("b.dat") sets
	 * pending to b.dat and saves a.dat, and SAVED for a.dat then calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				// Replies for any file other than the one being saved are ignored; equals on the
				// non-null reply name also covers a null savingFileName.
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						// loadCache clears pendingFileName itself when it starts this file; the
						// next line clears it too when loadCache returns early, for example when
						// b.dat is already loading.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * On LOADED, the map from the broadcast replaces cache. It is a different object from the one
	 * hooked in onCreate, so the same rebroadcasting listener is attached here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					// Recorded before the swap, so a later setCacheFile compares new requests
					// against this file.
					loadedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev622020.app682037.extra.AUDIO_CACHE");
					// Drops the queued request for this same file, so it is not loaded a second
					// time after the next save.
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					cache.setListener(new StatusListener() {
						@Override public void onStatusChanged(String uri, CacheState status) {
							broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					
					broadcastLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * Declared by interface but built as an AudioCacheMap, which saveCache casts to in order to
	 * put it into an intent. The initializer gives the service a map before onCreate runs.
	 */
	private PlaybackTimer cache = new AudioCacheMap();
	
	/**
	 * Sends the whole map as an intent extra to AudioCacheSaver. It does nothing for a null or
	 * empty name, a missing map, or a name whose save is already running. The result arrives in
	 * AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename) {
		if (filename == null) {
			return;
		} else if (filename.length() == 0) {
			return;
		} else if (cache == null) {
			return;
		} else if (filename.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheMap audioCache = (AudioCacheMap) cache;
		intent.putExtra("com.mivorio.dev622020.app682037.extra.AUDIO_CACHE", audioCache);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILENAME", filename);
		// State is set before the service starts, so the saver's reply can be matched against
		// savingFileName.
		saving = true;
		savingFileName = filename;
		startService(intent);
	}
	@Override public final CacheItem getItem(String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}
	@Override public final String getCachePath() {
		return (cache != null) ? cache.getCachePath() : "";
	}
	/**
	 * Stored here rather than passed to the map, because the map's own listener is the
	 * rebroadcaster, which calls this one afterwards.
	 */
	@Override public final void setListener(PlaybackTimer.StatusListener value) {
		listener = value;
	}
	@Override public final void setProgress(String uri, int value) {
		if (cache != null) {
			cache.setProgress(uri, value);
		}
	}
	@Override public final void setProgressStatus(String uri, int value, CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(uri, value, status);
		}
	}
	@Override public final void setStatus(String uri, CacheState value) {
		if (cache != null) {
			cache.setStatus(uri, value);
		}
	}
	@Override public final void setLocalPath(String uri, String value) {
		if (cache != null) {
			cache.setLocalPath(uri, value);
		}
	}
	@Override public final void setDownloaded(String uri, boolean value) {
		if (cache != null) {
			cache.setDownloaded(uri, value);
		}
	}
	/**
	 * Returns true when an existing file was reported or a download was started. It returns false
	 * for a missing map, an empty URI, or when caching is disabled and no usable file exists.
	 */
	public final boolean download(String uri, boolean overWrite, boolean autoPlay) {
		// already have the file - don't bother re-downloading
		if (cache != null) {
			if ((uri != null) && (uri.length() > 0)) {
				// A flag saying downloaded whose file is gone from disk falls through and is
				// downloaded again; overWrite only skips this check.
				if ((!overWrite) && cache.isDownloaded(uri)) {
					String path = cache.getLocalPath(uri);
					if (new File(path).exists()) {
						cache.setStatus(uri, CacheState.READY);
						Intent displayIntent = new Intent();
						displayIntent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.ALREADY_IN_CACHE");
						displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
						displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", uri);
						displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.TO_PATH", path);
						displayIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", autoPlay);
						sendBroadcast(displayIntent);
						return true;
					}
				}
				// ... otherwise download the file
				if (CachePreferences.isCachingEnabled()) {
					cache.setStatus(uri, CacheState.QUEUED);
					new File(cache.getCachePath()).mkdirs();
					String path = cache.generatePath(uri);
					cache.setLocalPath(uri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev622020.app682037.extra.TO_PATH", cache.getLocalPath(uri));
					intent.putExtra("com.mivorio.dev622020.app682037.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", autoPlay);
					// Always false here, whatever overWrite was; that argument only decides
					// whether the cached copy above is reused.
					intent.putExtra("com.mivorio.dev622020.app682037.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev622020.app682037.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					return true;
				}
			}
		}
		return false;	
	}
	/**
	 * The status goes out as its enum name string in STATUS, with the URI in FILE.
	 */
	final void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILE", uri);
		sendBroadcast(intent);		
	}
	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILE", file);
		sendBroadcast(intent);		
	}
	/**
	 * Sends the error broadcast with an empty FILE extra.
	 */
	final void broadcastError() {
		broadcastError("");
	}
	void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String uri) {
		return (cache != null) ? cache.hasItem(uri) : false;
	}

	@Override
	public final boolean isDownloaded(String uri) {
		return (cache != null) ? cache.isDownloaded(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getLocalPath(String uri) {
		return (cache != null) ? cache.getLocalPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return (cache != null) ? cache.getFileName(uri) : "";
	}

	@Override
	public final String generatePath(String uri) {
		return (cache != null) ? cache.generatePath(uri) : "";
	}
	
	/**
	 * Asks AudioCacheLoader to read the file; the map arrives later in AudioCacheLoaderReceiver.
	 * It does not check whether a save is running, because setCacheFile orders the two through
	 * pendingFileName.
	 */
	final void loadCache(String filename) {
		if (filename == null) {
			return;
		} else if (filename.length() == 0) {
			return;
		} else if (cache == null) {
			return;
		} else if (filename.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}	
	}
	/**
	 * Switches the cache file; cacheFile must be non-null, and an empty name is ignored. With
	 * nothing loaded, it loads directly. With a.dat loaded, asking for b.dat queues b.dat and
	 * saves a.dat first. Asking for a.dat again discards any queued file.
	 */
	public final void setCacheFile(String cacheFile) {
		if (cacheFile.length() > 0) {
			if ((loadedFileName == null) || (loadedFileName.length() == 0))  {
				loadCache(cacheFile);
			} else {
				if (!cacheFile.equals(loadedFileName)) {
					pendingFileName = cacheFile;
					// If a save of this same file is already running, saveCache returns early, and
					// the queued file still loads when that save reports back, since its name
					// matches savingFileName.
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}	
			}
		}
	}
	
	/**
	 * Only an entry in DOWNLOADING gets a cancel request sent to the downloader, which answers
	 * with CANCELLED to the downloader receiver. Every other state is left as it is.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null) {
			return;
		} else if ((uri == null) || (uri.length() == 0)) {
			return;
		}
		CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED) {
			// queued items are left as they are
		} else if (status == CacheState.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.mivorio.dev622020.app682037.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", uri);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns true whenever the entry is marked downloaded, including when its path is empty and
	 * nothing changes. Deletion of an existing file runs asynchronously, and its outcome arrives
	 * later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		// can only delete if caching is enabled
		if ((cache == null) || (uri == null) || (uri.length() == 0) || (!CachePreferences.isCachingEnabled())) {
			return false;
		// can only delete if we have the file
		} else if (cache.isDownloaded(uri)) {
			final String path = cache.getLocalPath(uri);
			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);
				// file is already gone, so just update its state
				if (!file.exists()) {
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.READY);
				} else {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						// Runs when FileDeleteTask finishes; on failure, the error broadcast
						// carries the URI and a message naming the path.
						@Override public void onResult(boolean success) {
							if (success) {
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	public void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	/**
	 * Unlike broadcastError(String), this puts the message in ERROR_MESSAGE and the URI in FILE.
	 */
	private void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app682037.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev622020.app682037.extra.FILE", uri);
		sendBroadcast(intent);
	}
	/**
	 * From Android 13 the flag form of registerReceiver exists; RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps from reaching these receivers.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	/**
	 * Each bind gets a new binder wrapping this service; returning true from onUnbind asks the
	 * system to call onRebind for later binds.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override public boolean onUnbind(Intent intent) {
        return true;
    }
	@Override
	public void onCreate() {
		// Makes sure a map other than AudioCacheMap.EMPTY is in place before the listener is
		// attached.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		// Every status change is broadcast as STATUS_CHANGE, then passed to the outside listener
		// if one is set.
		cache.setListener(new StatusListener() {
			@Override public void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		// Each receiver is created and registered only if absent. Saving and loading state is
		// reset on registration, so no earlier name can match a new reply.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev622020.app682037.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev622020.app682037.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
			    registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
			    registerAppReceiver(saverReceiver, filter);
			    saving = false;
			    savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
			    registerAppReceiver(loaderReceiver, filter);
			    loading = false;
			    loadingFileName = "";
			}
		}
	}

    /**
     * Receivers go first, so the save started below gets no reply in this instance. savingFileName
     * is cleared before saveCache, so its same-name guard cannot skip the save. An empty
     * loadedFileName makes the save a no-op. With cache set to null afterwards, all queries return
     * neutral values.
     */
    @Override 
    public void onDestroy() {
		if (downloaderReceiver != null) {
		    unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
		}
		if (saverReceiver != null) {
		    unregisterReceiver(saverReceiver);
		    saverReceiver = null;
		    saving = false;
		    savingFileName = "";
		}
		if (loaderReceiver != null) {
		    unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    loading = false;
		    loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
    	cache = null;
	}

	/**
	 * Assumes a non-null intent with a non-null action. START_NOT_STICKY means the system does not
	 * restart the service after a kill, so it is never redelivered with a null intent.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		String command = intent.getAction(); 
		if (command.equals(ACTION_START)) {
			// no action needed
		} else if (command.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				// Save and load fall back to the same fixed file name when none is given.
				filename = "com.mivorio.dev622020.app682037_cache.dat";
			}
			saveCache(filename);
		} else if (command.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				filename = "com.mivorio.dev622020.app682037_cache.dat";
			}
			loadCache(filename);
		} else if (command.equals(ACTION_SET_ITEM)) {
			// no action needed
		} else if (command.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("com.mivorio.dev622020.app682037.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
			// The result of download is dropped, so a refused request only shows as the absence of
			// later broadcasts.
			download(uri, overWrite, autoPlay);
		} else if (command.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}
	
}
