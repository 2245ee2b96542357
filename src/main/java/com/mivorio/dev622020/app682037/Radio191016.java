/*
 * Drives a radio screen: it builds or loads a playlist, shows it in a RecyclerView and hands
 * playback to a bound AudioService, mirroring that service's state in the play and pause buttons,
 * the elapsed-time text and the track title. Loading and expansion run in
 * Radio191016_PlaylistManager, which returns its result through a static current-playlist slot and
 * a broadcast that PlaylistManagerReceiver handles. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes each of these steps. Once both services are
 * connected, refreshCache runs CacheStatusTask to bring the cache service's per-track records in
 * line with the player. Track context-menu actions set ringtones after a write-settings step and a
 * storage-permission step, share text, download or delete cached files, and fetch track details
 * shown in two managed dialogs.
 */
package com.mivorio.dev622020.app682037;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also receives the adapter's
 * row-click and context-menu callbacks, so PlaylistAdapter reaches onTrackSelected and
 * onCreateTrackContextMenu through the three `this` arguments passed in refreshTrackList.
 */
public class Radio191016 extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Managed-dialog ids for showDialog and removeDialog. The progress dialog (3) starts the fetch
	 * in onPrepareDialog, and the result is then shown in the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * the pending ringtone action.
	 */
	private static final int REQUEST_RING_NOTIFY_SETTINGS = 50;

	private static boolean sFirstRun = true;
	
	/**
	 * Static, so every instance of this screen shares one helper. isParentReachable queries it.
	 */
	private static MivorioActivity.ActivityNavigationHelper parentLookup = new MivorioActivity.ActivityNavigationHelper();
	
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
    

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;
    
    /**
     * The ringtone, notification and alarm flags start false, so the context menu offers only
     * track info and share, and groups 1 to 3 in onContextItemSelected return true without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    
	
	private Playlist playlist;
	/**
	 * Holds the chosen action (1 ringtone, 2 notification, 3 alarm) and its row while permission
	 * dialogs and the settings screen are open. -1 in both fields means nothing is pending, and
	 * every deny, cancel or completion path resets both to -1.
	 */
	private int pendingRequestType = -1;				
	private int pendingTrackIndex = -1;
	private View trackInfoView;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private LinearLayoutManager layoutManager;
    /**
     * Created with the activity on the main thread. showTrackInfoDialog and the asset-open failure
     * path post UI work through it, so they can be called from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
	
	/**
	 * Tracks the cache binding separately from serviceBound, so onStop unbinds each connection
	 * only if it was bound.
	 */
	private boolean cacheServiceBound;
	
	private int toolbarColor;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not resolved yet. onCreate replaces it with the theme accent, and the share
	 * fallbacks pass it to ColorUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private Toast toast = null;

	// Toggles the current time view to make it blink while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Visibility is applied from the old flag before it flips, so with blinkVisible
				// false the first tick hides the time and the next one shows it. Stopping the
				// blinker can therefore leave the view hidden, which is why every stop site also
				// forces it VISIBLE.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs a scan of the playlist against the cache records off the main thread and returns a
	 * Boolean telling onPostExecute whether the list must be redrawn. The activity field must be
	 * set before execute, as refreshCache does, because both callbacks read the activity's fields
	 * through it.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Object> {
		Radio191016 activity;
		
		/**
		 * Runs on the main thread. The Boolean always comes from doInBackground. The list is
		 * redrawn only if some record changed and the RecyclerView still exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean needListRefresh = ((Boolean) result).booleanValue();
			if (isCancelled() || !needListRefresh || activity.recyclerView == null) {
				return;
			}
			
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Has two passes. With the audio service bound, it also resets stale play marks and
		 * records the live state of the current track. Without it, it only clears downloaded flags
		 * for files that are gone.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean needListRefresh = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// When the service is playing a different playlist, the current track is
					// compared against AudioItem.empty() rather than any item of this playlist.
					AudioItem trackItem = samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					// isCancelled is checked on every iteration, so onStop's cancel(true) ends a
					// long scan after the current item.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String itemUrl = item.uri;
						boolean currentTrack = item.isSameAs(trackItem);
						
						// Clear the downloaded flag of files that are no longer on disk
						if (activity.audioCacheService.hasItem(itemUrl)) {
							// A downloaded record is kept only if caching is enabled and the file
							// exists at the service's local path. For example, with the cache
							// disabled every downloaded flag in the list is cleared and a redraw
							// is requested.
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
							if (cacheItem.downloaded && !(keepFiles && activity.isCachedOnDisk(itemUrl))) {
								activity.audioCacheService.setDownloaded(itemUrl, false);
								needListRefresh = true;
							}
							
							// With auto-download on, QUEUED records start a download, except for
							// items that are not downloadable and for live streams.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark survives only on the service's
								// current track of this same playlist. Any other row carrying one
								// is reset to STOPPED.
								if (!samePlaylist || !currentTrack) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									needListRefresh = true;
								}
							}
						}
						
						// Look for the currently playing track
						if (samePlaylist && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									needListRefresh = true;
								}
								else {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									needListRefresh = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								needListRefresh = true;
							}
						}
					}
				}
				else {
					// The service isn't running, but we still need to update
					// the UI to show which tracks are downloaded
					int numItems = activity.playlist.size();
					// This is the unbound-service branch. The same disk check as above keeps the
					// downloaded badges accurate even when nothing is playing.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String itemUrl = item.uri;
						
						// Clear the downloaded flag of files that are no longer on disk
						if (activity.audioCacheService.hasItem(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
							if (cacheItem.downloaded && !(keepFiles && activity.isCachedOnDisk(itemUrl))) {
								activity.audioCacheService.setDownloaded(itemUrl, false);
								needListRefresh = true;
							}
						}
					}
				}
			}
			
			return new Boolean(needListRefresh);
		}

        /**
         * After cancel, AsyncTask delivers to onCancelled instead of onPostExecute, so a cancelled
         * scan never touches the adapter.
         */
        @Override
        protected void onCancelled() {
        }
	}
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The service comes back through ServiceBinder's reference. The cache file name is set
		// before refreshCache so the scan works against this screen's cache records.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFile("Radio191016_cache.dat");
			refreshCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHolder = null;
		}
	};
	
	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// Both service connections call this, so whichever connects second starts the scan.
		// cacheStatusTask is set to null only by onStop, so at most one scan runs per start and
		// stop cycle.
		if (audioService != null && audioCacheService != null && cacheStatusTask == null) {
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = this;
			cacheStatusTask.execute();
		}
	}
	
	
	private TextView trackTitleView;
	/**
	 * The scroll offset for the info dialog's scroll view. It is saved in onSaveInstanceState
	 * while the dialog shows, and it is set to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, saved and restored with the instance
	 * state, and rendered section by section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is saved as a Parcelable, and its presence on
	 * restore makes onCreate load the saved playlist with a zero age limit.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch. onDestroy and the progress dialog's cancel listener cancel it, and a
	 * delivered result clears it.
	 */
	Cancelable trackInfoTask;
	/**
	 * True from the moment the info dialog is shown until it is closed with OK or cancelled. It
	 * survives recreation through the instance state.
	 */
	boolean showingTrackInfo;
	private PlaybackTimer cacheHolder;
	/**
	 * Compared against a live stream's uri by differsFromLastBad. A stream whose uri equals it
	 * skips the network fetch and opens the dialog with empty results.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Re-posts itself every 1000 ms only while the service reports playing, so pausing or stopping
	 * ends the loop after one more tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
			// A position of -1 means the service has none, and the time then reads 0:00. The same
			// -1 is still passed to the seek bar.
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Without a seek bar the loop is driven through currentTimeView's post queue
				// instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	
	
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	/**
	 * Builds the share line "Title (Artist, Album, Year)" with only the parts that are present.
	 * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With
	 * no title, the bare uri is used. showsUrl appends the uri only after a titled entry. The
	 * result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
				else
					text = "";
			}
			else {
				// Build "TrackName (ArtistName, Album Name, Year)"
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.showsUrl()) {
					text += (text.length() > 0)? " " : "";
					text += item.uri;
				}
			}
		}
		// Because of this wrapping the returned text is never empty, even when the item is null.
		return getString(R.string.listening_to, text);
	}
	
	
    /**
     * Evaluates to "radio_event".
     */
    private static String getRadioEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Called by PlaylistAdapter when a row is tapped. Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            
            String label = getRadioEventName();
    		String activityName = getActivityTitleForAnalytics();
        }
    }
    
    /**
     * The playlist's current index moves first, so the selection changes even if the adapter has
     * no item there or the service is not yet bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = (adapter != null)? adapter.getItem(index) : null;
		if (clickedItem == null) {
			return;
		}
		
        if (audioService == null) {
        	return;
        }
        
                	
		// Tell the audio service to play from this playlist
    	audioService.setPlaylist(playlist);
    	// Every hand-over in this class tags the service with player type 3 and turns auto-start
    	// off before sending the play intent.
    	audioService.playerType = 3;
    	audioService.setAutoStart(false);
    	
        // The play action is started as a service command with the tapped row's index, so the
        // service picks the track from the playlist just set.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        // Tell the audio service to play what we clicked on
        intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Clearing the cached title view makes the next syncPlaybackUi look the view up again and
        // write the new now-playing text, because that method sets the title only while
        // trackTitleView is null.
        trackTitleView = null;
		// bindRequested is set before binding so onStart does not bind a second time. When the
		// connection arrives, onServiceConnected performs the UI sync.
		if (!serviceBound) {
            // Bind to the service to get its status info
        	bindRequested = true;
            // Binding also creates the service if needed.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Already bound, so the buttons, time and title are brought up to date at once.
			syncPlaybackUi();
		}
    }
    
    /**
     * Delegated so the adapter's callback stays a thin final entry point.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        onCreateTrackContextMenuInternal(menu, index);
    }
    
    /**
     * Each item's group id names the action and its item id carries the row index.
     * onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    private void onCreateTrackContextMenuInternal(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        
		AudioItem contextItem = playlist.getItem(index);
		if (contextItem != null) {
			menu.setHeaderTitle(contextItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone also requires a phone radio. Notification and alarm sounds do not.
		if (ringtoneEnabled && hasPhoneSupport()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
	        menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
    }
    
    /**
     * Registered in onStart for SetRingtoneService's two result actions. Neither result changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
    		String action = intent.getAction();
    		
    		// Neither result needs a UI update
    		if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		}
    		else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * A null TelephonyManager counts as phone support. Only a device reporting PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneSupport() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * The same click listener serves OK and Cancel and switches on `which`. A back-press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, listener)
    		.setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * This is the second permission step, after write-settings. The pending fields are stored
     * first so that the rationale dialog, the system prompt and onRequestPermissionsResult can
     * pick the action up later.
     */
    private void setRingtoneWithStoragePermission(int type, int index) {
    	pendingRequestType = type;
    	pendingTrackIndex  = index;
    	
		// The storage permission's request code is the action type itself (1, 2 or 3), so
		// onRequestPermissionsResult maps the code straight back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
        	// If the user has denied the permission before, a rationale dialog comes first. Its OK
        	// button issues the request and any other button clears the pending action.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showPermissionDialog(
        				getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener() {
							@Override
                        	public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio191016.this,
	                						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                						pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
	    							pendingTrackIndex = -1;
									break;
								}
                        	}
        				},
        				new DialogInterface.OnCancelListener() {
							@Override
	                    	public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
	                    	}
	    				});
            }
            else {
        		ActivityCompat.requestPermissions(this,
        				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				type);
            }
    	}
    	else {
    		// With the permission already granted, the action runs at once and the pending fields
    		// are cleared. A type outside 1 to 3 does nothing.
    		switch (type) {
    		case 1:
    			setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
    			break;
    		}
    		pendingRequestType = -1;
			pendingTrackIndex = -1;
    	}
    }
    
    /**
     * Opens the system screen where the user lets this package change system settings. The result
     * comes back to onActivityResult with REQUEST_RING_NOTIFY_SETTINGS, which continues to the
     * storage step using the pending values stored here.
     */
    private void requestWriteSettingsPermission(int type, int index) {
    	pendingRequestType = type;
    	pendingTrackIndex = index;
    	
    	showPermissionDialog(
    			getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_POSITIVE:
    						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
    						intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
    						startActivityForResult(intent, REQUEST_RING_NOTIFY_SETTINGS);
    						break;
    					case DialogInterface.BUTTON_NEGATIVE:
    					default:
    						pendingRequestType = -1;
    						pendingTrackIndex = -1;
    						break;
    					}
    				}
    			},
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					pendingRequestType = -1;
    					pendingTrackIndex = -1;
    				}
    			});
    }
    
    /**
     * Needs mounted external storage, a valid row and a playlist. Live streams are refused, and a
     * ringtone needs phone support. Each failure shows a long toast and the work is never started.
     * Success hands the item, the playlist folder and the type to SetRingtoneService, whose
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else if (hasPhoneSupport() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
					else {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(type);
			
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG);
			toast.show();
		}
    }
    
    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which are the
     * three values the callers pass.
     */
    private String getRingtoneTypeName(int type) {
    	String typeName = null;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		typeName = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		typeName = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		typeName = getString(R.string.alarm_sound);
    		break;
		// Any other type throws IllegalArgumentException.
		default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return typeName;
    }
    
    /**
     * Looks the view up lazily and keeps it for later calls. Nothing happens if the layout has no
     * time view.
     */
    private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
    }
    
	/**
	 * statusText is recorded even when the view lookup fails, so the text is still saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
	        trackTitleView.setText(title);
		}
	}

	/**
	 * Empty or null text is ignored. A single Toast instance is created once and reused with new
	 * text for later messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The pause button replaces play only when the service is playing this screen's playlist.
	 * Playback of another playlist shows play. Exactly one of the two is visible whenever both
	 * views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaybackForPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the service is unbound, when there is no playlist yet, or when the service holds
	 * a different playlist.
	 */
	private boolean isPlaybackForPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service is playing this playlist. It then sets the time from the
	 * service position, starts the one-second progress loop if playing, and updates the play and
	 * pause buttons.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlaybackForPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only while the view is uncached, which happens after onStop
				// or playTrackAt has cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				// The first progress tick is delayed 1000 ms. Later ticks re-post themselves from
				// progressUpdater.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name. The playlist itself goes through the manager's static
	 * slot, which must be set before startService.
	 */
	private void savePlaylistToFile() {
		Intent svcIntent = new Intent("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.SAVE", null, this, Radio191016_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191016_playlist.json");
		Radio191016_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * The adapter is created once and later only gets the new playlist. The scroll position saved
	 * by saveListPosition under "listIndex" is restored each time.
	 */
	private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191016));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
	        int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
	        	layoutManager.scrollToPosition(listIndex);
		}
		
		// A pending auto-play starts the first track only if the service is stopped, or is paused
		// on another playlist. The flag is cleared either way so it fires at most once.
		if (autoPlayPending && playlist != null && audioService != null) {
			boolean servicePlaylistIsCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCorrect)) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Expand playlist settings into a list of tracks.
	 */
	private void expandPlaylist() {
        // Uses the application context. The builder's playlist is stored in the manager's static
        // slot before the intent starts the expansion.
        Intent svcIntent = new Intent("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191016_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    	builder.path = "Radio191016/radio_playlist_682037_622020_191016";
    	builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    	
    	builder.shuffleMode = getPlaylistMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = getClass().getName();
        Radio191016_PlaylistManager.setCurrentPlaylist(builder.build());
        
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191016_track_files);
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191016_track_titles);
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191016_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191016_track_types);
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191016_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylistToFile.
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        
        // The refresh action shows progress until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAction();
	}

	/**
	 * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand from resources instead. onCreate passes 0 while track info is open or being fetched,
	 * and 86400000 otherwise.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.action.LOAD", null, this, Radio191016_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191016_playlist.json");
        svcIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
	}
	
	
    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which can be two
     * separate objects. It then stores the mode under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    	}
    	
    	Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    	}
    	
    	
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		editor.commit();
	    	}
		}
		
		if (toastText != null && toastText.length() > 0) {
	    	showToast(toastText);
		}
    }
    
    /**
     * Resolution order: this screen's playlist, then the bound service, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		}
	    	else if (audioService != null) {
	    		shuffleMode = audioService.getShuffleMode();
	    	}
	    	else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	
    	return shuffleMode;
    }
    
    /**
     * The repeat mode goes to the service and the playlist, and is then stored under "REPEAT_MODE"
     * in the same shared preferences as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	
    	
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
	    	}
		}
		
		if (toastText != null && toastText.length() > 0) {
	    	showToast(toastText);
		}
    }

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without a bound service or a loaded playlist. If the service has no
		// playlist at all, the loaded one is handed over directly.
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Playlist.prepare() is called before the comparisons that follow.
			Playlist.prepare();
			// When the service playlist does not match the screen's previous playlist, it must
			// contain the same tracks as the loaded one, or the service is left alone. Otherwise
			// the service's position is carried into the loaded copy.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}
				// The service index is trusted only if the item at that index is still the
				// service's current item. Otherwise the item is searched in the loaded list, first
				// by item and then by uri. For example, if the current song has moved from row 4
				// to row 7, indexOf returns 7.
				int newIndex = servicePlaylist.getCurrentIndex();
				if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
					AudioItem svcCurrentItem = audioService.getCurrentItem();
					if (svcCurrentItem != null) {
						newIndex = loadedPlaylist.indexOf(svcCurrentItem);
						if (newIndex == -1) {
							newIndex = loadedPlaylist.indexOfUri(svcCurrentItem.uri);
						}
					}
					else {
						newIndex = -1;
					}
				}
				// An index that was not found (-1) or is out of range leaves the loaded playlist's
				// own current index unchanged.
				if (loadedPlaylist.isValidIndex(newIndex)) {
					loadedPlaylist.setCurrentIndex(newIndex);
				}
			}
			// The service's playback state is copied in every case where the service had a
			// playlist, so the new list shows the right play or pause mark.
			loadedPlaylist.playbackState = audioService.getState();
		}
		
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(final Context context, final Intent intent) {
    	}
    }
	
	
	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded lists replace this screen's
	 * playlist, a missing saved list triggers expansion, and errors may end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded lists always get repeat OFF and keep the current shuffle mode. The list is
			// then saved back to the file.
			if ("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist = null;
		        // Computed before `playlist` is replaced, so this compares the service against the
		        // previous list. The same order matters for getPlaylistMode below, which still
		        // reads the old playlist's shuffle mode.
		        boolean playlistSameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
		        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        loadedPlaylist = Radio191016_PlaylistManager.getCurrentPlaylist();
		        
		        if (loadedPlaylist != null) {
			        playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        
			        // Syncing with the service happens before the list redraw, so the adapter sees
			        // the current index that was carried over.
			        syncServicePlaylist(playlist);
			        
			        refreshTrackList();
			        savePlaylistToFile();
			        
			        // If the service was following the old list, or had none, it now follows the
			        // loaded instance.
			        if (playlistSameAsService) {
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = 3;
			        }
			        
			        // After the sync, a paused service restarts the blinker, mirroring
			        // onServiceConnected.
			        syncPlaybackUi();
			        
					// After syncPlaybackUi(), we may have set the state to paused
					if (audioService != null && isPlaybackForPlaylist()) {
				        AudioService.PlaybackState playbackState = audioService.getState();
				        if (playbackState == AudioService.PlaybackState.Paused) {
					        if (blinker != null)
					        	blinker.start();
				        }
					}
		        }
			}
			else if ("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved list, so it is rebuilt from the track resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist = null;
		        // Same hand-over as for a loaded list, minus the file save. The refresh progress
		        // is hidden even when no playlist came back.
		        boolean playlistSameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
		        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        loadedPlaylist = Radio191016_PlaylistManager.getCurrentPlaylist();
		        
		        if (loadedPlaylist != null) {
			        playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        
			        syncServicePlaylist(playlist);
			        
			        refreshTrackList();
			        
			        if (playlistSameAsService) {
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = 3;
			        }
		        }
		        hideRefreshAction();
			}
			else if ("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
					// ends the refresh progress, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	
	/**
	 * Handles the transport and indicator buttons. Play first re-attaches this playlist to the
	 * service, then starts at its current index, or at 0 when there is no playlist.
	 */
	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}

		switch (button.getId()) {
		case R.id.play:
	        if (audioService != null) {
	        	// Make sure the service is connected to our latest playlist
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 3;

	        	// Start playback at the playlist's current track
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
		        startService(intent);
		        
				String label = getRadioEventName();
				String activityName = getActivityTitleForAnalytics();
	        }
			break;
		case R.id.pause:
	        if (audioService != null) {
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
			break;
		case R.id.stop:
	        if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
			break;
		case R.id.prev:
			// Previous and next control the service only when it is on this playlist. Otherwise
			// they move the local selection and redraw the list, without starting playback.
			if (isPlaybackForPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
			else {
        		Toast toast = Toast.makeText(this,
        				R.string.error_no_playlist,
        				Toast.LENGTH_LONG);
        		toast.show();
			}
			break;
		case R.id.next:
			if (isPlaybackForPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
			else {
        		Toast toast = Toast.makeText(this,
        				R.string.error_no_playlist,
        				Toast.LENGTH_LONG);
        		toast.show();
			}
			break;
		// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
		// resolves, with a toast naming the new state.
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null)? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}
	
	/**
	 * Decodes the row index from the item id and the action from the group id, matching
	 * onCreateTrackContextMenuInternal. Every handled group returns true, even when a guard skips
	 * the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so the superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

		int category = item.getGroupId();
        switch (category) {
        case 1:
        	if (ringtoneEnabled) {
        		// Write-settings permission is checked first. If it is missing, the settings
        		// screen opens and the storage step follows in onActivityResult.
        		boolean canWriteSettings = canWriteSettings();
        		if (!canWriteSettings) {
                	requestWriteSettingsPermission(1, index);
        		}
        		else {
                	setRingtoneWithStoragePermission(1, index);
        		}
        	}
            return true;
        case 2:
        	if (notificationEnabled) {
        		boolean canWriteSettings = canWriteSettings();
        		if (!canWriteSettings) {
                	requestWriteSettingsPermission(2, index);
        		}
        		else {
                	setRingtoneWithStoragePermission(2, index);
        		}
        	}
            return true;
        case 3:
        	if (alarmEnabled) {
        		boolean canWriteSettings = canWriteSettings();
        		if (!canWriteSettings) {
                	requestWriteSettingsPermission(3, index);
        		}
        		else {
                	setRingtoneWithStoragePermission(3, index);
        		}
        	}
            return true;
        // Shares the selected row's text, not the playing track. Errors show a toast and no send
        // intent is started.
        case 4:
        	if (shareEnabled) {
            	Intent sendIntent = null;
            	if (playlist != null) {
            		AudioItem trackItem = playlist.getItem(index);
            		if (trackItem != null) {
	            		String text = buildNowPlayingText(trackItem);
	            		if (text.length() == 0) {
	            			text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
            			}
	        			
	            		sendIntent = new Intent(Intent.ACTION_SEND);
	        			sendIntent.setType("text/plain");
	        			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            		}
            		else {
							Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
							toast.show();
            		}
            	}
            	else {
					Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
            	}
        		
        		if (sendIntent != null) {
        			startActivity(sendIntent);
        		}
        	}
            return true;
        // Only records the item and opens the progress dialog. The fetch itself starts in
        // onPrepareDialog for DIALOG_GET_TRACK_INFO.
        case 6:
    		if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
            		trackItem.type.isLiveStream();
            		gettingTrackItem = trackItem;
            		showDialog(DIALOG_GET_TRACK_INFO);
        		}
    		}
        	return true;
        // Downloads with auto-play (11) or without it (12). If the cache service is bound it is
        // called directly. Otherwise the service is started with a DOWNLOAD intent carrying the
        // uri and the same auto-play flag. Live streams and items that cannot be downloaded are
        // skipped.
        case 11:
    		if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
					if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false,  true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
							startService(intent);
						}

						String label = getRadioEventName();
						String activityName = getActivityTitleForAnalytics();
					}
				}
    		}
        	return true;
        case 12:
    		if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
					if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false,  false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
    		}
        	return true;
        // Cancelling a download only works while the cache service is bound.
        case 13:
        	if (playlist != null && audioCacheService != null) {
        		AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
        			audioCacheService.cancelDownload(trackItem.uri);
        		}
        	}
        	return true;
        case 14: {
           	playTrackAt(index);
            
            String label = getRadioEventName();
    		String activityName = getActivityTitleForAnalytics();
        	return true;
        }
        case 15: {
           	playTrackAt(index);

    		String label = getRadioEventName();
    		String activityName = getActivityTitleForAnalytics();
        	return true;
        }
        // Pause (16) and stop (17) act only on the row that is the service's current track in this
        // same playlist. Other rows are ignored.
        case 16:
	        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& playlist.isCurrentIndex(index)) {
	        	audioService.playerType = 3;
	        	audioService.setAutoStart(false);
		        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
        	return true;
        case 17:
	        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& playlist.isCurrentIndex(index)) {
	        	audioService.playerType = 3;
	        	audioService.setAutoStart(false);
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
        	return true;
        // Resets the saved playback progress of the row to 0. If the row is the service's current
        // track, the player is reset too. The list is redrawn only when something was written.
        case 18:
        	if (audioService != null && playlist != null) {
            	boolean listUpdated = false;
		        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		        	audioService.playerType = 3;
		        	audioService.setAutoStart(false);
		        	audioService.reset();
		        	
		        	if (audioCacheService != null) {
		        		audioCacheService.setProgress(playlist.getUri(index), 0);
		        	}
		        	listUpdated = true;
		        }
		        else {
		        	if (audioCacheService != null) {
		        		audioCacheService.setProgress(playlist.getUri(index), 0);
		        		listUpdated = true;
		        	}
		        }
		        
	        	if (listUpdated) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	}
        	}
        	return true;
        // Deletes the cached file, through the bound service when possible and otherwise through a
        // DELETE intent.
        case 19:
    		if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(index);
        		if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(trackItem.uri);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
        		}
    		}
        	return true;
        default:
        	return super.onContextItemSelected(item);
        }
	}
	
	/**
	 * Connection to AudioService. On connect it syncs the UI and then reconciles which Playlist
	 * object the activity and the service share.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
            // syncPlaybackUi may set up a paused state, so the blinker check runs after it. This
            // restores blinking after onStop stopped it.
            syncPlaybackUi();

			// After syncPlaybackUi(), we may have set the state to paused
			if (audioService != null && isPlaybackForPlaylist()) {
		        AudioService.PlaybackState playbackState = audioService.getState();
		        if (playbackState == AudioService.PlaybackState.Paused) {
			        if (blinker != null)
			        	blinker.start();
		        }
			}
			
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	
	        	// A non-empty service list with the same tracks is adopted, so the activity and
	        	// the adapter then use the service's instance. An empty or missing service list is
	        	// replaced by this screen's playlist. A non-empty but different list is left
	        	// untouched on both sides.
	        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        		// Accept the service's playlist if it holds the same tracks
	        		if (playlist.isSamePlaylist(servicePlaylist)) {
				        playlist = servicePlaylist;
			        	audioService.playerType = 3;
			        	audioService.setAutoStart(false);
						
						// Update the adapter to match the accepted playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
	        		}
	        	}
	        	else {
	        		audioService.setPlaylist(playlist);
		        	audioService.playerType = 3;
		        	audioService.setAutoStart(false);
	        	}
		        
		        // A pending auto-play starts from the first row here, once the service exists.
		        if (autoPlayPending) {
					playTrackAt(0);
		        	autoPlayPending = false;
		        }
	        }
	        // This is one of the two triggers for the cache scan. The other is the cache
	        // connection.
	        refreshCache();
        }

		// Only the bound flag changes. audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	
	/**
	 * Before API 23 there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Called from CacheStatusTask's background thread. A missing service or an empty url counts as
	 * not cached.
	 */
	private boolean isCachedOnDisk(String url) {
    	if (audioCacheService == null || url == null || url.length() <= 0)
    		return false;
    	
    	String filename = audioCacheService.getLocalPath(url);
		return (new File(filename).exists());
	}
    
    /**
     * Clears the pending fetch, so a recreated activity does not restart it.
     */
    void cancelTrackInfoRequest() {
		trackInfoTask = null;
		gettingTrackItem = null;
    }
    
    /**
     * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
     */
    void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
    }
    
    /**
     * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
     */
    void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * May be called from a task callback, so the task fields are cleared at once and the dialog
     * work is posted to the main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final LoadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler == null) {
			return;
		}
		
		// Order matters: the progress dialog is removed, the fields are filled and the scroll
		// offset reset, and only then is the info dialog shown, so onPrepareDialog renders the new
		// values.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);

				fillTrackInfo(trackItem, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				differsFromLastBad(trackItem.uri);
			}
		});
    }
    
    /**
     * Fills the fields that onPrepareDialog renders. Artist, album and year are always blanked, so
     * those sections are hidden for every track.
     */
    private void fillTrackInfo(AudioItem trackItem, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			// With a song title from the result, the title becomes the item title, two line
			// separators, then the song. For example, "Station" and "Song X" give "Station", a
			// blank line, then "Song X".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title +newLine +newLine +result.getSongTitle();
			}
			else {
				trackInfoTitle = trackItem.title;
			}
			// The stream section shows one line each for online or offline status, current and
			// unique listeners, peak, maximum and bitrate, separated by the platform line
			// separator.
			trackInfoShoutcast =
				((result.online != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
		        newLine +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
        		newLine +
				getString(R.string.metadata_peak_listeners, result.peakListeners) +
        		newLine +
				getString(R.string.metadata_max_listeners, result.maxListeners) +
        		newLine +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
			
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
    }
    
    /**
     * False for a null url. While lastBadHtml is null, any non-null url counts as different.
     */
    private boolean differsFromLastBad(String url) {
    	return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * Mirrors the audio service's broadcasts in the controls. Nothing is done while the service is
     * unbound or playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			
			// Ignore broadcasts that don't apply to us
			if (!isPlaybackForPlaylist())
				return;
			
			// STATE_CHANGED reads the state name with PlaybackState.valueOf and redraws the list
			// afterwards for every state.
			if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
				// The player-type extra on the line above is read but not used in choosing the
				// branch.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Stopped resets the seek bar and the time, ends blinking with the time forced
				// visible, and shows the play button.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Clear the status text unless it shows the no-track message
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Preparing already shows the pause button and the service's now-playing text
				// before any audio plays.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// Playing restarts the progress loop through syncPlaybackUi and makes sure the
				// time is visible.
				case Playing: {
		        	syncPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				// Paused starts the blinker. The time stays frozen because progressUpdater stops
				// re-posting itself once playback is no longer active.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when it is missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. While the service is stopped, any other
				// new text is blanked, unless the current title is the no-track message.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && 
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
		        
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title. A broadcast without the extra
				// changes nothing.
				String errorStatus = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
				if (errorStatus != null) {
					setTrackTitle(errorStatus);
				}
			}
    	}
    }

	private AudioServiceReceiver audioServiceReceiver;
	private CacheStatusTask cacheStatusTask;
	

    /**
     * Before the options menu exists, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu replays it once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressWhenReady = false;
        }
        else {
        	startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not restart the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    	startProgressWhenReady = false;
    }
    
	/**
	 * The settings screen returns no usable result code, so permission is checked again here. If
	 * granted, the stored action continues to the storage step. If not, the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RING_NOTIFY_SETTINGS) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					setRingtoneWithStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    
	/**
	 * Builds the screen: inflates the radio controls, wires the buttons and the list, restores the
	 * track-info and refresh state, then loads, expands or builds the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio191016_activity_title);
        
		// The stub is replaced by the radio_controls layout, so the button lookups below must run
		// after this inflate.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlStub.inflate();
			if (musicControls == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = ColorUtils.getAccentColor(this);
		}

		boolean needPlaylistExpansion = false;
		// The bundle keys read here match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An active fetch or open info dialog forces the saved playlist to load with a zero
			// age limit, instead of the one-day limit.
			needPlaylistExpansion = (gettingTrackItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored title is re-applied right away so the controls do not start blank.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			needPlaylistExpansion = false;
		}
		// Cleared before any loading path, so refreshTrackList and onServiceConnected do not
		// auto-play on this start.
		autoPlayPending = false;
		
		
		/*
		 * Load a saved playlist if the playlist can be expanded; it may be
		 * at most a day old, unless track info is being shown or fetched.
		 * Otherwise build the playlist from the track resources right away.
		 */
		if (!Radio191016_PlaylistManager.isLoading(this)) {
	        // Runs only if the manager is not already loading. Expandable lists go through the
	        // manager with a load request, and the options menu gets a refresh action.
	        playlistExpandable = Playlist.isExpandable(this,
	        		R.array.Radio191016_track_types, R.array.Radio191016_track_files);
			if (playlistExpandable) {
				needRefreshAction  = true;
		        
		        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
		        long maxAgeMilliSecs = showingTrackInfo || needPlaylistExpansion? 0 : 86400000;
		        loadPlaylistService(maxAgeMilliSecs);
			}
			else {
				// Lists that cannot be expanded are built synchronously from the four resource
				// arrays and shown at once, with no manager round-trip or refresh action.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				builder.path = "Radio191016/radio_playlist_682037_622020_191016";
				builder = builder.addTracks(this,
		            	R.array.Radio191016_track_files,
		            	R.array.Radio191016_track_titles,
		            	R.array.Radio191016_track_descriptions,
		            	R.array.Radio191016_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				
				refreshTrackList();
			}
		}
		else {
			// The manager is already loading, so no request is sent. A fresh launch still works
			// out whether the list is expandable, and a running expansion shows progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
		        	Playlist.isExpandable(this,
		        			R.array.Radio191016_track_types, R.array.Radio191016_track_files);
			}
			
			if (Radio191016_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
        
        // -1 means the text colour is taken from the toolbar theme.
        applyToolbarColors(-1);
	}
	
	/**
	 * Managed dialogs. The platform creates each one once and reuses it until removeDialog, which
	 * is why prepareTrackInfoDialog and the cancel path remove them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
    		// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
    		// reach its text views and scroll view.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog with OK or cancel clears showingTrackInfo, so the
						// dialog is not restored and the next onCreate can apply the one-day
						// limit.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_GET_TRACK_INFO:
			// An indeterminate progress dialog. Cancelling it stops the fetch and removes the
			// dialog, so the next show creates it again.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// If no fetch is recorded, the dialog is cancelled but not removed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Inflates the radio options menu. The share action is always shown on the toolbar with its
	 * icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// The refresh item exists only for expandable playlists. Its reference is kept for
		// showRefreshAction, and pending progress is started here.
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
	        // Clearing the reference makes later refresh calls only remember their request.
	        refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Cancels any running fetch and drops the service reference after the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * The shuffle items set the mode but report unhandled, so the superclass also sees them. The
	 * repeat items are handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.share: {
    		// The share text comes from the service's now-playing title, ignoring the no-track
    		// message, followed by the uri when the item shows it. Without a track it is built
    		// from the playlist's current row, and finally from the app name.
    		String nowPlayingText = "";
    		if (audioService != null && audioService.hasTrack()) {
            	String playerTitle = audioService.getNowPlayingText();
				if (playerTitle != null && playerTitle.length() > 0 &&
	                !playerTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, playerTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					nowPlayingText += (nowPlayingText.length() > 0)? " " : "";
					nowPlayingText += currentItem.uri;
				}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() !=-1) {
    			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
    		}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
        	break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // The list position is saved before expansion so refreshTrackList can return to it when
        // the new list arrives.
        case R.id.refresh: {
        	saveListPosition();
        	expandPlaylist();
        	
			String label = getRadioEventName();
			String activityName = getActivityTitleForAnalytics();
        	break;
        }
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
            	handled = false;
            }
        	break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
            	handled = false;
            }
        	break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
            	handled = false;
            }
        	break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
        default:
        	handled = false;
        	break;
        }

        // The superclass is consulted only for items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saving here means the scroll position survives every pause, not just teardown.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For the info dialog it renders the stored fields.
	 * For the progress dialog it starts the fetch that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Fields are rendered only while showingTrackInfo is set. The title falls back to the
			// no-title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfo;
				View headingView;
				View dividerView;

				trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfo != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					}
					else {
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section's heading, divider and text are shown together when the text is
				// non-empty and hidden together otherwise. The same pattern repeats for album,
				// year, stream info and description.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (trackInfo != null) {
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (trackInfo != null) {
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (trackInfo != null) {
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (trackInfo != null) {
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (trackInfo != null) {
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out, since
							// an earlier scrollTo would be cut short by the empty layout.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
			        }
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// No item means nothing to fetch. The error runnable below handles that case.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Live streams use the stream-info task, unless the uri matches lastBadHtml.
					// In that case the dialog opens at once with empty results.
					if (differsFromLastBad(trackItem.uri)) {
						gettingTrackItem = trackItem;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoDownloadListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfoDialog(trackItem, LoadResult.empty());
					}
				}
				else {
					gettingTrackItem = trackItem;
					TrackInfoListener listener = new TrackInfoDialogListener(this, trackItem);
					
					// Asset items are opened as a file descriptor under the playlist folder. For
					// example, folder "radio" and uri "a.mp3" give "radio/a.mp3", and an empty or
					// null folder uses the uri alone.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						try {
							String url = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String fullPath = (folder != null && !"".equals(folder))? folder +"/" +url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// info dialog is still shown through ShowTrackInfoRunnable.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else {
						// Any other item is read as a file through its uri.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed and a toast tells so.
				if (handler == null) {
					return;
				}
				// Posted rather than run inline, because this runs while the progress dialog is
				// being prepared.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Remember the scroll position of our track list, along with the
	 * playlist's playback state and current track.
	 */
	private void saveListPosition() {
        // Records the first fully visible row, using 0 when none is fully visible, together with
        // the playlist's playback state and current index, in this activity's private preferences.
        if (layoutManager == null) {
        	return;
        }
        
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
        	listIndex = 0;
        }
        
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the action types from setRingtoneWithStoragePermission. A grant
	 * runs the stored action and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared after every result, including codes passed to the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable playlists refresh when returning to the screen. An EXPANDED status expands
	 * again, and a SAVED status reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio191016_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch item, the last bad uri, the dialog state and the fields, the refresh flags
	 * and the title under the keys onCreate reads.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise it
		// is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Reads the play mode, binds both services, registers the receivers and syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);
		
		// bindRequested stops a second bind while the first connection is still pending. onStop
		// resets both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so there is one registration per start.
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
	        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
	        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
		}

		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev622020.app682037.Radio191016.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		// If the service is not connected yet, this does nothing, and onServiceConnected syncs
		// instead.
		syncPlaybackUi();
	}

	/**
	 * Undoes onStart in turn: saves the playlist, cancels the cache scan, stops blinking, unbinds,
	 * unregisters and forgets the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only expandable playlists, and only when the manager is not already saving.
		if (playlistExpandable && !Radio191016_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		
		// Setting the task to null lets the next connection start a new scan through refreshCache.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// The blinker is restarted by onServiceConnected when playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		// The bind flags are cleared only when bound. An unfinished bind request keeps
		// bindRequested set.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes the next syncPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * A toolbar colour of -1 leaves the controls' background as it is. The text colour is always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColorIn, int textColorIn) {
		if (toolbarColorIn != -1) {
            toolbarColor = toolbarColorIn;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColorIn);
	}

    /**
     * A text colour of -1 resolves the colour from the toolbar theme attribute. If that attribute
     * does not resolve, the previous colour is kept. The colour tints the play, pause and stop
     * icons with SRC_IN and colours the title and time.
     */
    private void applyToolbarColors(int textColorIn) {
        if (textColorIn == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeId));
            }
        }
        else {
        	textColor = textColorIn;
        }

		// The accent starts as the text colour and is replaced by the theme swatch's accent when
		// the theme resolves.
		accentColor = textColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeId), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    
    /**
     * The candidate parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191016_activity_title);
    }

    /**
     * Loads audio_main, which has to provide the views onCreate looks up, including the music
     * controls stub and the list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
