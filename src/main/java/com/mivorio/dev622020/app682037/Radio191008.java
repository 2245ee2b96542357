/*
 * Runs a screen that lists a radio playlist and controls playback through a bound AudioService,
 * with an AudioCacheService tracking downloads and cache state. Playlists come from
 * Radio191008_PlaylistManager: the activity starts it with LOAD, SAVE or EXPAND intents, passes
 * playlist objects through its static current-playlist slot, and PlaylistManagerReceiver picks up
 * the resulting broadcasts. onStart binds both services and registers the receivers, and onStop
 * undoes each of these, so everything that touches audioService or audioCacheService null-checks
 * it. The playlist field, the service references and the pending-request fields are shared by the
 * menu handlers, the permission callbacks and the background CacheCleanupTask. Track details are
 * fetched by an info task behind a progress dialog and then shown in a second managed dialog.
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
 * In refreshTrackList the activity passes itself to PlaylistAdapter as the row click listener and
 * the context-menu listener, so row taps reach onTrackSelected and long presses reach
 * onCreateTrackContextMenu.
 */
public class Radio191008 extends MivorioActivity 
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * -1 means the accent has not been resolved yet. onCreate fills it from ColorUtils only while
     * it is still -1, and the share fallback text uses it to get the app name.
     */
    int accentColor = -1;
	/**
	 * Together with pendingTrackIndex, this carries a "set as sound" request (an RC_SET_* code and
	 * a playlist index) across the write-settings screen and the storage permission prompt. -1 in
	 * either field means nothing is pending, and every path that finishes or abandons the request
	 * resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private static boolean autoPlayEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ActivityNavigationHelper navigationHelper = new ActivityNavigationHelper();

	/**
	 * Created on first use by showToast and reused afterwards, so each new shuffle or repeat
	 * message updates the same toast instead of creating another.
	 */
	private Toast toast = null;
    
    /**
     * ARGB value: an alpha of 0xdf (223 of 255, about 87% opacity) over white. applyToolbarColors
     * replaces it with a theme or swatch color.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int toolbarColor;

	/**
	 * Assigned in audioConnection.onServiceConnected and cleared only in onDestroy. onStop unbinds
	 * but keeps the reference, so it can still point at the previously bound service after the
	 * activity restarts.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set when cacheConnection connects and cleared on disconnect or in onStop. onStart binds the
	 * cache service only while this is false.
	 */
	private boolean cacheServiceBound;

	/**
	 * serviceBound becomes true once audioConnection connects. serviceBindRequested stops onStart
	 * and playTrack from issuing a second bind while one is outstanding, and onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * At most one cleanup pass runs at a time: refreshCache starts a task only while this is null,
	 * and onStop cancels the task and clears the field.
	 */
	private CacheCleanupTask cacheCleanupTask;
	
	/**
	 * Root of the track info dialog. onCreateDialog inflates it and onPrepareDialog looks up and
	 * fills its child views.
	 */
	private View trackInfoView;
	/**
	 * The track info dialog displays these values. onSaveInstanceState saves them and onCreate
	 * restores them, so a recreated activity shows the same details at the same scroll offset.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and which group
	 * ids onContextItemSelected acts on. showShareAction separately decides whether the options
	 * menu keeps its share item.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
    /**
     * blinkController flips this on every run, so the elapsed-time text alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkOn = false;
	
	/**
	 * Ids of the two managed dialogs used with showDialog and removeDialog: the track details
	 * dialog and the indeterminate "getting info" progress dialog that starts the lookup.
	 */
	static final int CD_TRACK_INFO = 2;
	static final int CD_PROGRESS = 3;
	
	/**
	 * Each of these three codes serves as the context-menu group id, the permission request code
	 * and the pendingRequestType value, so one number routes a request through all three steps.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION_SOUND = 2;
	private static final int RC_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
	 * onActivityResult can tell this result from others.
	 */
	private static final int RC_PLAYER_WRITE_SETTINGS = 50;
	
	private int initialRotationValue = -1;
	
	/**
	 * Set true when the framework asks for a non-configuration instance and reset to false on
	 * every onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshSpinning records that the refresh animation was requested before the menu item
	 * existed, and onCreateOptionsMenu replays the request. needRefreshAction decides whether the
	 * refresh item stays in the menu at all. Both are saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, showTrackInfo sets it, and it is saved and restored with the instance state.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The playlist this screen shows. It is replaced by PlaylistManagerReceiver broadcasts, built
	 * directly in onCreate, or swapped for the service's own instance in onServiceConnected when
	 * both describe the same playlist.
	 */
	private Playlist playlist;
	
	private PlaybackTimer statusTimer;

	private String statusText;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from info-task callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();

	/**
	 * pendingTrackItem is the track whose details are being fetched. It is saved with the instance
	 * state, so a recreated activity can restart the lookup. trackInfoTask is the running lookup,
	 * which the progress dialog's cancel and onDestroy cancel.
	 */
	AudioItem pendingTrackItem;
	Cancelable trackInfoTask;
	/**
	 * hasChangedLastBadHtml compares a live stream's uri with this value, and the stream's
	 * metadata is fetched only when the two differ. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Builds the text for "listening to" sharing, in the form title (artist, album, year) with
	 * only the parts that are present. The stream URL is added when the item asks for it, and the
	 * uri is used when there is no title. A null item yields the listening_to string wrapped
	 * around an empty title.
	 */
	private String formatNowPlaying(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;						
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Parentheses are added only when at least one extra is present. For example,
				// title "Song" with no artist, album "Live" and year "1999" gives "Song (Live,
				// 1999)"; artist "A" alone gives "Song (A)".
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder b = new StringBuilder(title);
					b.append(" (");
					if (hasArtist) {
						b.append(artist);
						if (hasAlbum)
							b.append(", ").append(album);
						if (hasYear)
							b.append(", " ).append(year);
					} else if (hasAlbum) {
						b.append(album);
						if (hasYear)
							b.append(", " ).append(year);
					} else if (hasYear) {
						b.append(year);										
					}
					b.append(")");
					
					title = b.toString();
				} 
				// The URL follows the formatted title after a single space.
				if (item.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else {
				// With no title, the uri stands in for it, and showsUrl is not consulted, so the
				// uri is never added twice.
				String uri = item.uri;
				title = uri != null && uri.length() > 0 ? item.uri : "";
			}
		}
		String sharedTitle = getString(R.string.listening_to, title);
		return sharedTitle;
	}

	/**
	 * Second step of a "set as sound" request; write-settings access has already been confirmed.
	 * It records the request, then either dispatches it at once when storage write access is held
	 * or asks for that permission with requestType as the request code, so
	 * onRequestPermissionsResult can map the answer back to the right sound type.
	 */
	private void ensureStoragePermissionAndSet(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;		

		int hasExternalStoragePermission = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only the permission check decides between the immediate path and the prompt.
		if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a confirm dialog comes first, and only
			// its OK button triggers the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestType as the request code, which still
							// equals requestType because this dialog was shown right after it was
							// recorded.
							ActivityCompat.requestPermissions(Radio191008.this,
					                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						// Any button other than OK abandons the request by resetting both pending
						// fields.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation is needed, so the permission is requested directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else  {
			// Access is already granted. Each RC_SET_* code maps to its RingtoneManager type; any
			// other code does nothing, and the pending fields are cleared either way.
			switch (requestType) {
			case RC_SET_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_SET_NOTIFICATION_SOUND:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_SET_ALARM_SOUND:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. The outcome is expected back as one of the broadcasts PlaylistManagerReceiver
	 * listens for (loaded, not loaded or error).
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.LOAD",
				null, this, Radio191008_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191008_playlist.json");
		// Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 from onCreate when
		// track info state is being restored.
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The menu item id is the playlist index and the group id is the action code, both assigned
	 * with menu.add. An id of -1 or an unknown group is passed to the superclass; every known
	 * group reports handled, even when its preconditions fail and nothing happens.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        // Group ids handled here: 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 19 control
        // playback and the cache.
        if (index != -1) {
            switch (item.getGroupId()) {
            case RC_SET_RINGTONE:
            	// Sound requests go through write-settings access first (Android 6.0+), then
            	// storage permission, and only then to setTrackAsSound.
            	if (canSetRingtone) {
            		if (canWriteSettings()) {
            			ensureStoragePermissionAndSet(RC_SET_RINGTONE, index);
            		} else {
            			requestWriteSettingsPermission(RC_SET_RINGTONE, index);
            		}
            	}
        		break;
            case RC_SET_NOTIFICATION_SOUND:
            	if (canSetNotificationSound) {
            		if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(RC_SET_NOTIFICATION_SOUND, index);
            		} else {
            			requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, index);
            		}
            	}
        		break;
            case RC_SET_ALARM_SOUND:
            	if (canSetAlarmSound) {
            		if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(RC_SET_ALARM_SOUND, index);
            		} else {
            			requestWriteSettingsPermission(RC_SET_ALARM_SOUND, index);
            		}
            	}
        		break;
            // Shares a plain-text line about the chosen row through ACTION_SEND, or shows a toast
            // when the playlist or the item is missing.
            case 4: // share
            	if (canShare) {
            		Intent intent = null;
            		if (playlist != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null) {
            				String sharedTitle = formatNowPlaying(audioItem);
            				if (sharedTitle.length() == 0) {
            					sharedTitle = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
            				}
            				intent = new Intent(Intent.ACTION_SEND);
            				intent.setType("text/plain");
            				intent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
            			} else {
        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            			}
            		} else {
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            		if (intent != null)
            			startActivity(intent);
            	}
            	break;
            // Records the item and shows the progress dialog. onPrepareDialog for CD_PROGRESS then
            // starts the actual lookup, so the order of these two steps matters.
            case 6: // track info
            	if (playlist != null) {
            		AudioItem item1 = playlist.getItem(index);
            		if (item1 != null) {
            			item1.type.isLiveStream();
            			pendingTrackItem = item1;
            			showDialog(CD_PROGRESS);
            		}
            	}
            	break;
            case 14: // play track
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            	break;
            case 15: // buffer and play track
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            	break;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track; on any other row they do nothing. Auto-start is turned off before the
            // intent is sent.
            case 16: // pause track
	            if (audioService != null && playlist != null &&
        			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.playerType = 3;
        			audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
            	break;
            case 17: // stop track
	            if (audioService != null && playlist != null &&
            			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.playerType = 3;
        			audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
            	break;
            // On the playing row, the service is reset and the cached progress is zeroed. On other
            // rows only the cached progress is zeroed, and only when the cache service is bound.
            // The list is redrawn in both cases.
            case 18: // reset track
	            if (audioService != null && playlist != null) {
	            	boolean playlistChanged = false;
	            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        			audioService.playerType = 3;
	        			audioService.setAutoStart(false);
	        			audioService.reset();
	        			playlistChanged = true;
	        			if (audioCacheService != null)
	        				audioCacheService.setProgress(playlist.getUri(index), 0);
	        		} else if (audioCacheService != null) {
	        			audioCacheService.setProgress(playlist.getUri(index), 0);
	        			playlistChanged = true;
	        		}
	            	if (playlistChanged) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	            	}
	            }
            	break;
            // Cancels an in-flight download of the row's uri; this needs the bound cache service.
            case 13: // cancel download
            	if (playlist != null && audioCacheService != null) {
            		AudioItem track = playlist.getItem(index);
            		if (track != null) {
                		audioCacheService.cancelDownload(track.uri);
            		}
            	}
            	break;
            // Only downloadable, non-live items qualify. The bound cache service is called
            // directly when available; otherwise a DOWNLOAD intent is started with AUTOPLAY true,
            // which lets the service start on demand.
            case 11: // download and play
            	if (playlist != null) {
            		AudioItem track = playlist.getItem(index);
            		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                		if (audioCacheService != null) {
                    		audioCacheService.download(track.uri, false, true);
                		} else {
	                		// Fallback when the cache service is not bound yet: the same request
	                		// sent as an intent.
	                		Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);    		
	                		intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
	                		intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
	                		startService(intent);
                		}
            			getAnalyticsEventName();
            			getActivityTitleForAnalytics();
            		}
            	}
            	break;
            // Same as case 11 but with autoplay false, so the file is only fetched.
            case 12: // download
            	if (playlist != null) {
            		AudioItem track = playlist.getItem(index);
            		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                		if (audioCacheService != null) {
                    		audioCacheService.download(track.uri, false, false);
                		} else {
	                		Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);    		
	                		intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
	                		intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
	                		startService(intent);
                		}
            		}
            	}
            	break;
            // Removes the cached file for the row, either through the bound service or through a
            // DELETE intent when unbound.
            case 19: // delete file
            	if (playlist != null) {
            		AudioItem track = playlist.getItem(index);
            		if (track != null) {
            			if (audioCacheService != null) {
            				audioCacheService.deleteCachedFile(track.uri);
            			} else {
            				Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);    		
	                		intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
	                		startService(intent);
            			}
            		}
            	}
            	break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Records the pending sound request and offers the system write-settings screen. Its result
     * returns to onActivityResult under RC_PLAYER_WRITE_SETTINGS, which resumes the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;		

		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The screen is opened for this app's own package through the standard
					// "package:" data URI.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
					startActivityForResult(intent, RC_PLAYER_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
    }

    /**
     * One listener handles both buttons and tells them apart by the `which` value; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(R.string.button_ok, clickListener)
    			.setNegativeButton(R.string.button_cancel, clickListener)
    			.setOnCancelListener(cancelListener)
    			.create()
    			.show();
    }
    
    /**
     * The playlist object does not travel in the intent. It is placed in the manager's static slot
     * first, and the service is started after that with only the file name.
     */
    private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.SAVE",
				null, this, Radio191008_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191008_playlist.json");
		// This must happen before startService so the manager finds the playlist when it handles
		// SAVE.
		Radio191008_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * The access is checked again rather than trusting resultCode, because the settings screen
     * does not report whether the user changed anything. When access is now held, the request
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case RC_PLAYER_WRITE_SETTINGS:
    		if (canWriteSettings()) {
    			// Both fields must still be set; a request already abandoned by a dialog is not
    			// resumed.
    			if (pendingRequestType != -1 && pendingTrackIndex != -1) {
    				ensureStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
    			}
    		} else {
    			pendingRequestType = -1;
    			pendingTrackIndex = -1;
    		}
    		break;
    	default:
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches the player controls, the prev/next buttons and the shuffle and repeat indicators
	 * by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Gives the service this playlist and starts playback at the playlist's current index,
			// or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio191008.this, audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Radio191008.this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Radio191008.this, audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio191008.this, audioService.getClass()));				
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio191008.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getCurrentOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}			
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
				// the current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode currentMode = (playlist != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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
			}
		}
	}

	/**
	 * Resolves the shuffle order in priority order: the activity's playlist, then the service,
	 * then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getCurrentOrder() {
		Playlist.ShuffleMode currentOrder = null;
		if (currentOrder == null) {
			if (playlist != null) {
				currentOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				currentOrder = audioService.getShuffleMode();
			} else {
				currentOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}			
		return currentOrder;
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, then persists it
	 * by enum name so it survives restarts. Menu callers pass a null message, so no toast is shown
	 * for them.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode newOrder, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newOrder;
		}
		// This local variable hides the field from here on, so the next check refers to the
		// service's playlist, not the activity's.
		Playlist playlist = null;
		if (audioService != null) 
			playlist = audioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = newOrder;
		}
		// The same preference file and key names are used by setRepeatMode. commit writes
		// synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) { 
	        showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, persists it under
	 * REPEAT_MODE, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) { 
	        showToast(message);
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass null for silent updates.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Negative indexes are ignored; any other index is handed to playTrack, which sets it on the
	 * playlist.
	 */
	@Override 
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
    /**
     * Builds the long-press menu only for a valid index. Each entry uses the row index as its item
     * id and an action code as its group id, which onContextItemSelected decodes. The info entry
     * is added only when the item exists.
     */
    @Override 
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    	if (playlist != null && playlist.isValidIndex(index)) {
    		AudioItem item = playlist.getItem(index);
    	    if (item != null) {
    	    	menu.setHeaderTitle(item.title);
    	    	menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    	    } else {
    	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    } 
			// A ringtone entry also requires telephony, matching the check in setTrackAsSound.
			if (canSetRingtone && hasTelephony())
				menu.add(RC_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound) {
				menu.add(RC_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);    	    	
			}
			if (canSetAlarmSound) {
				menu.add(RC_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);    	    	
			}
			if (canShare) {
    	    	menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
    	}
    }

	/**
	 * Title and type strings identify this screen in analytics events.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191008_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * False: this screen does not ask the base class to apply a custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
	    // Candidate parent activities come from a string-array resource.
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether the parent can be reached is decided by the shared navigation helper under the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set-up order: inflate the control strip, wire the buttons and the list, restore any saved
	 * state, then choose where the playlist comes from. If the manager is already loading or
	 * expanding, the activity waits for its broadcast; an expandable playlist is loaded from file;
	 * otherwise the playlist is built directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio191008_activity_title);
		// The stub is swapped for the radio_controls layout. With View.NO_ID, the inflated root
		// keeps the id it has in its own layout.
		ViewStub equalizerStub = (ViewStub) findViewById(R.id.music_controls);
		if (equalizerStub != null) {
			equalizerStub.setLayoutResource(R.layout.radio_controls);
			equalizerStub.setInflatedId(View.NO_ID);
			View inflatedView = equalizerStub.inflate();
			if (inflatedView == null) {
				equalizerStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only when not already cached, and each one routes its taps to
		// onClick.
		if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
	
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The list view is expected in the layout; its size is fixed, so adapter changes do not
		// resize it.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// Only resolved while still at its -1 default.
		if (accentColor == -1)
        	accentColor = ColorUtils.getAccentColor(this);

		// A restored in-flight info lookup sets needTrackInfo, which later makes the playlist load
		// pass a maximum age of 0.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				needTrackInfo = true;
				
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// The spin request cannot be replayed here because the menu does not exist yet;
			// onCreateOptionsMenu picks it up.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		playFirstOnConnect = false;
		// While the manager is busy, no new load is started; the broadcasts update the screen when
		// it finishes. On a fresh start the expandability is computed here, because there is no
		// saved value.
		boolean expanding = Radio191008_PlaylistManager.isLoadingOrExpanding(this);
		if (expanding) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191008_track_types, 
						R.array.Radio191008_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio191008_PlaylistManager.isExpanding(this)) 
				startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191008_track_types, 
					R.array.Radio191008_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day (86,400,000 ms), or 0 when the info dialog or an info
				// lookup is being restored.
				loadPlaylist((!showingTrackInfo && !needTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with AUTOMATIC expansion, the current shuffle order and repeat off, and are
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191008/radio_playlist_682037_622020_191008";
				expander = expander.addTracks(this, 
						R.array.Radio191008_track_files, 
						R.array.Radio191008_track_titles, 
						R.array.Radio191008_track_descriptions, 
						R.array.Radio191008_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getCurrentOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		
		// The display rotation at creation is stored in initialRotationValue.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotationValue = display.getRotation();
		}
		// -1 makes applyToolbarColors use theme colors until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors(-1);
	}
      
	/**
	 * Each dialog is built once and reused until removeDialog discards it; onPrepareDialog fills
	 * in the contents on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case CD_TRACK_INFO:
        	// Inflated with no parent, because the alert dialog hosts the view.
        	trackInfoView = LayoutInflater.from(Radio191008.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
	                        showingTrackInfo = false;
						}
					}
					)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
                            		showingTrackInfo = false;
								}
							}
							)
			.create();				
			break;
		case CD_PROGRESS:
			{
				// Indeterminate, since the lookup reports no progress, and cancelable by back so a
				// slow fetch can be abandoned.
				ProgressDialog progressDialog = new ProgressDialog(Radio191008.this);
				dialog = progressDialog; 
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancels the lookup and discards the dialog. When no task is
								// running, the dialog simply closes and pendingTrackItem is kept.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(CD_PROGRESS);
								}
							}
					}
				);
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
    /**
     * Before Android 6.0 there is no runtime check for changing system settings, so access is
     * treated as held.
     */
    private boolean canWriteSettings() {
		boolean writeSettings;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		} else {
			writeSettings = true;
		}
    	return writeSettings;
    }
    
    /**
     * A missing TelephonyManager still counts as telephony, so only a device that reports
     * PHONE_TYPE_NONE (for example a Wi-Fi-only tablet) is treated as unable to take a ringtone.
     */
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// null service or any phone type other than NONE gives true.
    	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags. A refresh spin requested before the menu existed is replayed once the item has
	 * been found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced into the toolbar with a share icon.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		} else {
		    menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. Otherwise refreshMenuItem is
		// cleared, so startRefreshAnimation only records a flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}

        // Calls the base class's three-argument variant, passing this inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info lookup, stops the blinking timer and drops the service reference, so later
	 * callbacks find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
	}

	/**
	 * Share builds a text line, refresh re-expands the playlist, and the shuffle and repeat items
	 * set modes silently. Items not handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			String shareTitle = "";
			String sharedTitle;
			// The service's now-playing text is preferred, unless it is empty or the no_track
			// placeholder; the stream URL is appended when the current item asks for it.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareTitle = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUrl()) {
					if (shareTitle.length() > 0)
						shareTitle += " ";
					shareTitle += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareTitle = formatNowPlaying(playlist.getCurrentItem());
			}
			// Fallback text: the listening_to string around the app name.
			sharedTitle = (shareTitle.length() > 0) ?
					shareTitle : getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio191008.this, audioService.getClass()));
			handled = true;
			break;
		// The list position is saved first, so the rebuilt list can scroll back to it; the
		// expansion then runs in the manager service.
		case R.id.refresh:
			savePlaylistState();
			
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Always answers with a "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are written on every pause, so refreshTrackList can
	 * restore the scroll position later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
    	savePlaylistState();

		retainingInstance = false;
	}
	
	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
	 * rule and text of every empty field; for the progress dialog it starts the lookup for
	 * pendingTrackItem.
	 */
	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == CD_TRACK_INFO) {
				if (showingTrackInfo && trackInfoView != null) {
                    // An empty or null title is replaced with the track_has_no_title text rather
                    // than left blank.
                    TextView titleEdit = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleEdit != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleEdit.setText(trackInfoTitle);
                        } else {
                            titleEdit.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    // Each field has a heading, a divider line and a text view that are shown or
                    // hidden together. Album, year, stream status and description below follow the
                    // same pattern.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistEdit = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistEdit != null) {
                            artistEdit.setText(trackInfoArtist);
                            artistEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistEdit != null)
                            artistEdit.setVisibility(View.GONE);
                    }

                    // Album section: shown only when trackInfoAlbum is non-empty.
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumEdit = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumEdit != null) {
                            albumEdit.setText(trackInfoAlbum);
                            albumEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumEdit != null)
                            albumEdit.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearEdit = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearEdit != null) {
                            yearEdit.setText(trackInfoYear);
                            yearEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearEdit != null)
                            yearEdit.setVisibility(View.GONE);
                    }
                    
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastEdit = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastEdit != null) {
                            shoutcastEdit.setText(trackInfoShoutcast);
                            shoutcastEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastEdit != null)
                            shoutcastEdit.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionEdit = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionEdit != null) {
                            descriptionEdit.setText(trackInfoDescription);
                            descriptionEdit.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after layout, when the view knows
                            // its content height and scrollTo can reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                    
                                });
                            }

                        }                        
                    } else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionEdit != null)
                            descriptionEdit.setVisibility(View.GONE);
                    }
                    
				}
		} else if (id == CD_PROGRESS) {
            // Without a pending item there is nothing to look up, so an error runnable is posted
            // instead.
            AudioItem item = pendingTrackItem;
            if (item != null) {
	            // Live stream metadata is fetched only when the uri differs from lastBadHtml; a
	            // null uri or a repeat of that value shows the dialog straight away with an empty
	            // result.
	            if (item.type.isLiveStream()) {
                    if (hasChangedLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask.PlaybackListener listener = new Radio191008TrackLoadListener(this, item);
                    	ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    	trackInfoTask = task;
                    	task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
	            } else {
	            	final AudioItem trackItem = item;
	            	pendingTrackItem = item;
	            	TrackInfoListener listener = new Radio191008TrackInfoListener(this, item);
	        		
	            	// Bundled assets are read through an asset file descriptor; other items are
	            	// read from their uri by FileInfoTask.
	            	if (trackItem.isAsset()) {
	        			AssetInfoTask task = new AssetInfoTask(listener);
	                	trackInfoTask = task;
	                	String assetFileName;
	                	try {
	                		String filename = trackItem.uri;
		                	// The asset path is the playlist folder plus the file name, for
		                	// example "music" and "a.mp3" give "music/a.mp3". When the folder is
		                	// null or empty, or no playlist is loaded yet, the file name is used as is.
		                	String sourceFolder = (playlist != null) ? playlist.folder : null;
	                		if (sourceFolder == null || "".equals(sourceFolder)) {
				                assetFileName = filename;
	                		} else {
				                assetFileName = sourceFolder+"/"+filename;
	                		}
							// openFd throws IOException when the asset cannot be opened, for
							// example when the folder-plus-name path does not exist.
							task.execute(getAssets().openFd(assetFileName));
						} catch (IOException e) {
							e.printStackTrace();
	        				trackInfoTask = null;
	        				pendingTrackItem = null;
	        				if (handler != null) {
	        					handler.post(new Radio191008TrackInfoRunnable(this, trackItem));
	        				}
						}
	            	} else {
	            		// Non-asset tracks are passed to the task by uri.
	            		FileInfoTask task = new FileInfoTask(listener);
			        	trackInfoTask = task;
			        	task.execute(trackItem.uri);
	            	}
	            }
            } else if (handler != null) {
            	handler.post(new Radio191008ToastRunnable(this));
            }
		}
    }
    
    /**
     * True only for a non-null value that differs from lastBadHtml; a null argument always gives
     * false. For example, with lastBadHtml null and uri "x" the result is true. lastBadHtml itself
     * is never updated here.
     */
    private boolean hasChangedLastBadHtml(String html) {
        boolean changed = (html != null && !html.equals(lastBadHtml)) ? true : false;
        return changed;
    }
    
    /**
     * Clears the pending lookup, so a recreated activity does not restart it.
     */
    void unregisterTrackInfoReceiver() {
		trackInfoTask = null;
		pendingTrackItem = null;
    }

    /**
     * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
     */
    void parseTrackInfo() {
		trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
     */
    void registerForCallbackMessages() {
		removeDialog(CD_TRACK_INFO);
    }

    /**
     * Entry point for finished lookups. The lookup state is cleared at once on the calling thread,
     * and the field updates and dialog changes are posted to the main thread. A result that is
     * null or LoadResult.empty() gives a plain title and no stream status.
     */
    void showTrackInfo(final AudioItem item, 
    		final LoadResult result) {
		// Cleared before posting, so a save in between does not record a lookup that has already
		// finished.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Dialog calls must run on the UI thread, and callers may be on a worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(CD_PROGRESS);
					
					// Compared by reference with LoadResult.empty(), so only that exact object
					// counts as "no result".
					if (result != null && result != LoadResult.empty()) {
		                String newline = System.getProperty("line.separator");
		                // A non-empty song title goes under the track title after a blank line,
		                // for example "Station", an empty line, then "Artist - Song".
		                if (result.getSongTitle().length() > 0) {
		                    trackInfoTitle = item.title+newline+newline+result.getSongTitle();
		                } else {
		                    trackInfoTitle = item.title;
		                }
		                StringBuilder statusBuilder = new StringBuilder();
		                // The status block has five lines: online (any non-zero value) or offline,
		                // current and unique listeners, peak listeners, maximum listeners, and
		                // bitrate.
		                statusBuilder.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
		                statusBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
		                statusBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
		                statusBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
		                statusBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
		                trackInfoShoutcast = statusBuilder.toString();
					} else {
						// Without a result, only the item's own title is shown and the stream
						// section is hidden.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
	                // Artist, album and year are emptied, which hides their sections, and the
	                // dialog starts scrolled to the top.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;

	                showingTrackInfo = true;
	                showDialog(CD_TRACK_INFO);
	                hasChangedLastBadHtml(item.uri);
				}
			});
		}
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showPrepared = super.onPrepareOptionsMenu(menu);
		return showPrepared;
	}
	
	/**
	 * The request code is the RC_SET_* value used when asking. A first result of GRANTED
	 * dispatches the stored row index with the matching sound type; a denial or an empty result
	 * array (an interrupted request) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case RC_SET_RINGTONE:
	    	if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
	    	break;
	    case RC_SET_NOTIFICATION_SOUND:
	    	if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
	    	break;
	    case RC_SET_ALARM_SOUND:
	    	if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
	    	break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
    	// The pending request ends here whatever the outcome, including the default branch.
    	pendingRequestType = -1;
    	pendingTrackIndex = -1;
    }

	/**
	 * Coming back from the background, only expandable playlists are checked again. A manager
	 * status of EXPANDED triggers a new expansion, SAVED triggers a load with a one-day age limit,
	 * and other statuses leave things alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			// The ad is refreshed before the playlist status is checked.
			PlaylistStatus status = Radio191008_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog contents, the pending lookup and the refresh and expandability flags
	 * under the same keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		
		// Saved even when null; the key must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise it is
		// not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services, registers the three receivers, then refreshes the controls. onStop
	 * releases each of these, so every start is paired with a stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		streamMode = PodcastPreferences.getPlayMode(this);
		// The audio bind uses a START intent with player type 3 and is skipped while a bind is
		// already connected or outstanding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
	        startIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind is keyed only on cacheServiceBound; its connection callback sets the
		// cache file and may start the cleanup pass.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// A receiver is created and registered only when its field is null. onStop unregisters it
		// and nulls the field, so registrations never stack up.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
    	}
    	
		// Uses whatever service reference is present. On a first start it is still null and
		// nothing changes until onServiceConnected.
		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cleanup pass, unbinds, unregisters, and drops cached views so they are looked up again after
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        
        // Skipped while the manager is busy, so the activity does not start a second save over one
        // that is running.
        if (playlistExpandable && !Radio191008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheCleanupTask != null) {
        	cacheCleanupTask.cancel(true);
        	cacheCleanupTask = null;
        }
        
		// serviceBindRequested is cleared too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// Clearing trackTitleView makes the next updatePlaybackUi set the title again, because
		// that method writes the title only while the view reference is null.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 means no color was extracted; the controls keep their background, and only
	 * the text color is reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
        	toolbarColor = swatchColor;
        	LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
        	if (music_controls != null)
				music_controls.setBackgroundColor(toolbarColor);
        }
		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 means "take it from the toolbar theme swatch". The chosen color tints the
	 * play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces its
	 * color, and recolors the title and time text.
	 */
	private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
        	int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        	if (toolbar_theme != 0) {
                this.textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbar_theme));
        	}
        } else {
            this.textColor = textColor;
        }
        // iconColor defaults to the text color and is then replaced by the swatch accent when a
        // toolbar theme is defined.
        iconColor = this.textColor;
    	int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    	if (toolbar_theme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbar_theme), this.textColor);
    	}

    	// Every view is looked up each time, so a view missing from the layout is skipped.
    	ImageView toolbarPlay = (ImageView) findViewById(R.id.play);
		if (toolbarPlay != null) {
			toolbarPlay.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView toolbarPause = (ImageView) findViewById(R.id.pause);
		if (toolbarPause != null) {
			toolbarPause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.textColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.textColor);
		}
		ImageView toolbarStop = (ImageView) findViewById(R.id.stop);
		if (toolbarStop != null)
			toolbarStop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone has telephony. It then
	 * hands the item, its folder and the sound type to SetRingtoneService, whose RINGTONE_SET or
	 * ERROR broadcast reaches SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int which, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item != null) {
					// Streams have no file to copy, so they are refused with a message naming the
					// sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						// The folder travels with the item so the service can locate files stored
						// under the playlist's directory.
						Intent intent = new Intent(Radio191008.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks up the time view on first use and does nothing while it is absent.
	 */
	private void setCurrentTimeText(String position) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
	 * stored as 0, plus the playback state name and current index. The values go into this
	 * activity's private preferences, where refreshTrackList reads listIndex.
	 */
	private void savePlaylistState() {
    	if (layoutManager != null) {
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// Keeps the restored scroll position non-negative.
    		if (index == -1)
    			index = 0;
    		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    		if (pref != null) {
    			SharedPreferences.Editor edit = pref.edit();
    			if (edit != null) {
    				edit.putInt("listIndex", index);
    				if (playlist != null) {
	    				edit.putString("playerState", playlist.playbackState.name());
	    				edit.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				edit.commit();
    			}
    		}
    	}
    }
	
    /**
     * Selects the index on the playlist first, then takes the item from the adapter. Nothing is
     * sent when the adapter has no item or the service is absent. Otherwise the service gets this
     * playlist and a play intent for the index.
     */
    private void playTrack(int index) {
		if (playlist != null) 
			playlist.setCurrentIndex(index);
		// The adapter must already be installed by refreshTrackList.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    	if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio191008.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
				startService(intent);
				
				trackTitleView = null;
				
				// When not yet bound, the play intent doubles as the bind intent, and the
				// connection callback refreshes the UI; when already bound, the UI is refreshed at
				// once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
    	}
	}

	/**
	 * Installs the adapter the first time, with this activity as its listeners, and swaps the
	 * playlist into it afterwards. It then scrolls back to the saved position and, when
	 * playFirstOnConnect is set, may start track 0.
	 */
	void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
						R.layout.audio_list_row_radio191008));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) 
					adapter.setPlaylist(playlist);
			}
			
			// listIndex is written by savePlaylistState; 0 is used when it has never been saved.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			
	    	// Track 0 starts only when the service is stopped, or paused on a different playlist,
	    	// and the flag is consumed either way.
	    	if (playFirstOnConnect && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
	    		playFirstOnConnect = false;
	    	}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the track it is playing selected.
	private void adoptPlaylist(Playlist newPlaylist) {
		// With no playlist in the service, the new one is simply handed over. Callers set the
		// playlist field to newPlaylist before calling, so the matches check compares the service
		// playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that neither matches nor is the same playlist as the new one
				// belongs to something else, so the service is left untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the current item is searched for in the new playlist, first as an
					// item and then by uri. For example, a track that has moved from index 3 to
					// index 5 ends up selected at 5; a track that cannot be found leaves -1, and
					// the selection stays unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state, so the rows show the
				// same playing or paused status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * On connection the service reference is stored, the controls are refreshed and blinking
	 * starts if this playlist is paused. The two playlists are then reconciled: the service's copy
	 * is adopted when it is the same playlist, or the service receives ours when it has none.
	 * Finally the cache cleanup is triggered.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference object; get() supplies the
			// instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true; 

			updatePlaybackUi();
			
			// A paused service on this playlist starts the blinking time display straight away.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null)
						blinkController.start();
				}
			}
			
	    	// Adopting the service's instance makes the activity and the service share one object,
	    	// so selection changes in either are seen by both.
	    	if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				} else {
					// A service with a null or empty playlist receives this one, with auto-start
					// turned off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
	    	
		    	if (playFirstOnConnect) {
	    			playTrack(0);				
		    		playFirstOnConnect = false;
		    	}
	    	}
			// Called from both connections; whichever service connects second actually starts the
			// pass.
			refreshCache();
		}
             
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service reference, points it at this screen's own cache record file, and
     * triggers the cleanup pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			
			cacheServiceBound = true; 
	    	// The file name is "Radio191008_cache.dat", giving each playlist screen separate cache
	    	// records.
	    	audioCacheService.setCacheFile("Radio191008"+"_cache.dat");
			refreshCache();
		}
             
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Losing the cache service also drops the status timer.
        	cacheServiceBound = false;
        	statusTimer = null;
        }
    };

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// Requires both services, and no pass already running, so one pass runs per binding cycle.
		if (audioService != null && audioCacheService != null && cacheCleanupTask == null) {
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = this;
			cacheCleanupTask.execute();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) 
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws. The
	 * callers shown pass only the three RingtoneManager types.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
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
		// Reaching this branch would mean an unsupported sound type was passed in.
		default:
			throw new IllegalArgumentException("Invalid type: "+type);			
		}
		return typeName;
	}

	/**
	 * Produces "radio_event": the lowercased activity type plus "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase()+"_event";
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
		    }
		}		
	}
	
	/**
	 * LOADED and EXPANDED install the manager's playlist with repeat off and the current shuffle
	 * order, reconcile it with the service and redraw the list. NOT_LOADED falls back to expanding
	 * from resources. An ERROR with status ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. It stays true when the service
				// exists and either has no playlist or has the same one as the old field.
				boolean updatePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updatePlaylist = false;
				}
        		// getCurrentOrder still reads the old playlist here, so the previous shuffle order
        		// carries over to the new one.
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentOrder();
				// The manager hands the playlist over through its static slot, not through the
				// intent.
				Playlist newPlaylist = Radio191008_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
	    			refreshTrackList();
	    			savePlaylist();
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
	    			updatePlaybackUi();
					boolean serviceIsPaused = audioService != null && isPlayingThisPlaylist() && 
							(audioService.getState() == AudioService.PlaybackState.Paused);
					if (serviceIsPaused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays, which
				// is slower.
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED, except that the manager saves the playlist itself when expanding
				// finishes, and the controls and blinking are not updated here.
				boolean updatePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updatePlaylist = false;
				}
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentOrder();
				Playlist newPlaylist = Radio191008_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
	    			refreshTrackList();
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name.
				String statusString = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Background pass over the playlist that brings cache records in line with the files on disk
	 * and the player's state. It returns whether any record changed, and onPostExecute then
	 * redraws the list. It reads the activity's fields from the worker thread.
	 */
	final class CacheCleanupTask extends AsyncTask {

		/**
		 * Set by refreshCache before execute; the task reaches every field through this reference.
		 */
		Radio191008 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated;
			// With no playlist or no cache service, the pass reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When cleanupEnabled is false, no file is checked, so exists stays false and
				// every downloaded record is marked as not downloaded.
				boolean cleanupEnabled = CachePreferences.isCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					// An empty item matches no row, so when the service is playing another
					// playlist no row counts as current.
					AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					updated = false;
					int count = activity.playlist.size(); 
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							// Items without a cache record skip the file and state checks but can
							// still be marked current below.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									// A record marked downloaded keeps that mark only if cleanup
									// is enabled and the local file exists.
									if (cleanupEnabled) {
										if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
											File file = new File(activity.audioCacheService.getLocalPath(uri));
											exists = file.exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live streams are sent for download without autoplay.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current row's mark follows the service: streaming playback gives
							// STREAMING, other playback PLAYING, a pause PAUSED; when stopped, the
							// mark is left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}

						}
					}
				} else {
					// With no audio service by the time the task runs, only the downloaded-file
					// check is performed.
					updated = false;
					int count = activity.playlist.size(); 
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cleanupEnabled) {
										if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
											File file = new File(activity.audioCacheService.getLocalPath(uri));
											exists = file.exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else {
				updated = false;
			}
			// Boxed, because the untyped AsyncTask returns Object.
			return new Boolean(updated);
		}
		
		@Override
	    protected void onPostExecute(Object result) {
	        // The Boolean returned by doInBackground is unboxed here.
	        boolean updated = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (updated) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
	    }
		
		@Override
	    protected void onCancelled() {
		}
		
	}
	
    /**
     * Builds an empty playlist shell with AUTOMATIC expansion, the current shuffle order and
     * repeat off. It hands the shell over through the manager's static slot and starts EXPAND with
     * the four resource-array ids. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191008.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio191008_PlaylistManager.class);
    	// No tracks are added here; the manager fills them in from the resource ids in the intent.
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.path = "Radio191008/radio_playlist_682037_622020_191008";
    	expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getCurrentOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.ownerClassName = getClass().getName();
    	Playlist playlist;
    	playlist = expander.build();
    	Radio191008_PlaylistManager.setCurrentPlaylist(playlist);
		// Resource ids, not array contents, are passed, so the service reads the arrays itself.
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191008_track_files);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191008_track_titles);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191008_track_descriptions);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191008_track_types);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191008_playlist.json");
		// Asks the manager to write the playlist file once expansion finishes, which is why the
		// EXPANDED handler does not save it.
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent); 
		startRefreshAnimation();
    }
    
    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshSpinning so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
    }
    
    /**
     * Also clears any spin request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null)
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
    }

	/**
	 * playlistExpandable is true when Playlist.isExpandable reports that the resource arrays must
	 * be expanded through the manager, and it is saved across recreation. When playFirstOnConnect
	 * is true, refreshTrackList or onServiceConnected starts track 0.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnConnect;
	
	/**
	 * Toggles the time display's visibility on every tick, so the time flashes while paused. It is
	 * started on Paused and stopped on Preparing, Playing, Stopped and in onDestroy, and each stop
	 * also makes the view visible again.
	 */
	private RepeatingTask blinkController = new RepeatingTask(new Runnable(){
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) { 
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar, if it has been found, and the time text from the service's position,
	 * then posts itself again one second later while the service is playing. The loop therefore
	 * ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position is known, so the text shows "0:00"; the seek bar
					// receives -1, and ProgressBar clamps that to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// A view's postDelayed runs the next tick on the UI thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * as this one. This decides whether broadcasts and controls reflect playback on this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return (playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. Otherwise it sets the title when
	 * the view is not yet cached, shows the position or "0:00", starts the one-second progress
	 * loop while playing, and sets the play/pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			boolean isActive = audioService.hasTrack();
			if (isActive) {
				// The title is written only while trackTitleView is null; setTrackTitle then
				// caches the view, so later calls leave the title to the broadcasts.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				
				// The loop needs the time view to post on; without it no ticks are scheduled.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying()); 
		}
	}
    
	/**
	 * Play and pause are mutually exclusive: pause shows only when active is true and the service
	 * is on this playlist, and play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean active) {
		boolean isActive = active && isPlayingThisPlaylist();
		
		if (playButton == null) 
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isActive) {
	    		pauseButton.setVisibility(View.VISIBLE);
			} else {
	    		pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Reacts to AudioService broadcasts only while the service is playing this playlist: state
	 * changes update the controls and the blinking, position and now-playing text update the
	 * display, and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    // Broadcasts about another playlist are ignored entirely, so the controls never show
		    // unrelated playback.
		    if (isPlayingThisPlaylist()) {
		    	if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
    				String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
    				intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
    				// The state arrives as an enum name; valueOf throws for a null or unknown
    				// name.
    				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) 
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) 
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On Stopped the title is blanked, unless it already shows the no_track
						// placeholder or was never set.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");							
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;
					default:
						break;
					}
                    // The rows are redrawn after any state change so their playing or paused marks
                    // follow the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
		    	} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when missing; the seek bar is updated only
					// once it has been found.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
		    	} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track placeholder.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";							
						}
					}
		    		setTrackTitle(trackTitle);
		    	} else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
		    	} else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
		    		// A missing message leaves the title unchanged.
		    		String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
		    		if (message != null) {
		    			setTrackTitle(message);		    			
		    		}
		    	}
		    }
		}		
	}
	
}
