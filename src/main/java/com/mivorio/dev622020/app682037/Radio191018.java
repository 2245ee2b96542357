/*
 * An Android screen that plays a radio playlist built from resource arrays, through a bound
 * playback service and a bound download-cache service. Loading, expanding and saving the playlist
 * go to a separate manager service by intents and come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the playback service and
 * redraws the list. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields are usable only between those two calls.
 * Once both services are connected, CacheStatusTask brings the cache records in line with the
 * player. Setting a track as a ringtone, notification or alarm sound may first need the system
 * write-settings page and then a storage permission request, and pendingType and pendingIndex
 * carry the choice across those asynchronous steps. Track info uses two numbered dialogs: 3 shows
 * progress while a background task reads metadata, and 2 shows the result.
 */
package com.mivorio.dev622020.app682037;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev622020.app682037.AudioService.PlaybackState;
import com.mivorio.dev622020.app682037.CacheItem.CacheState;
import com.mivorio.dev622020.app682037.Playlist.AdvanceReason;
import com.mivorio.dev622020.app682037.Playlist.ExpansionMode;
import com.mivorio.dev622020.app682037.Playlist.PlaylistExpander;
import com.mivorio.dev622020.app682037.Playlist.RepeatMode;
import com.mivorio.dev622020.app682037.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * row-menu listener for PlaylistAdapter, which is built with this activity in updateList.
 */
public class Radio191018 extends MivorioActivity 
    implements View.OnClickListener, 
    		   			PlaylistAdapter.TrackClickListener,
    		   			PlaylistAdapter.TrackMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ActivityNavigationHelper parentHelper 
		= new MivorioActivity.ActivityNavigationHelper();
	
	private int controlsColor;
	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it from ColorUtils, and the
	 * share fallbacks pass it to ColorUtils.getAppName.
	 */
	int accentColor = -1;
	private String statusText;
	/**
	 * The context menu group that is waiting for a permission (1 ringtone, 2 notification, 3
	 * alarm), or -1 when nothing waits. Each path that ends the wait (granted, refused, cancelled
	 * or done) puts it back to -1.
	 */
	private int pendingType = -1;
	/**
	 * Playlist position of the track waiting for the permission in pendingType; -1 when nothing
	 * waits, and reset together with pendingType.
	 */
	private int pendingIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * An ARGB colour used only until applyToolbarColors replaces it with the theme or swatch
	 * colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	
	/**
	 * True between onServiceConnected and onStop or a disconnect; while true, audioService may be
	 * used and no second bind is started.
	 */
	private boolean audioBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart and playTrack do not
	 * bind again while a connection is still on its way.
	 */
	private boolean audioBindPending = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Non-null from the moment refreshCache starts the task until onStop cancels it. It is not
	 * cleared when the task finishes, so the cache check runs once per start/stop cycle.
	 */
	private CacheStatusTask cacheTask;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the track info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in dialog 2. onSaveInstanceState stores it, onCreate
	 * reads it back and onPrepareDialog scrolls to it; new info starts it at 0.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * Parcelable, so after recreation onCreate treats the screen as resuming track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info loader; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when showTrackInfo runs.
	 */
	Cancelable trackInfoTask;
	/**
	 * lastBadHtml is written from Radio191018TrackLoadListener and read when preparing dialog 3. It is kept
	 * across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the resource arrays need the manager service to expand them. When true, the playlist
	 * is loaded and saved through the manager; when false, onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next playlist update or service connection starts track 0 and clears the flag;
	 * onCreate starts every instance with it cleared.
	 */
	private boolean refreshPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu; it stays null until the menu is created and
	 * whenever refreshNeeded is false, which is why the spinner may have to wait in
	 * spinnerPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean spinnerPending;
	private boolean refreshNeeded;
	
	/**
	 * True while dialog 2 is meant to be open; the dialog's OK button and cancel clear it, and it
	 * survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	
	private int lastRotation = -1;
	private Playlist playlist;
	
	private PlaybackTimer trackInfoLoader;
	
	/**
	 * These views are looked up on first use and cached. onStop and playTrack set some of them
	 * back to null so they are looked up again, and updateNowPlaying uses a null titleView as its
	 * cue to fill in the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Takes the service object from the binder, then either hands the service this screen's
	 * playlist or adopts the service's own copy when both describe the same playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			@SuppressWarnings("rawtypes")
			ServiceBinder b = (ServiceBinder) binder;
			// serviceReference.get() may give null, which is why the steps below check
			// audioService before using it.
			audioService = (AudioService) b.serviceReference.get();
			audioBound = true;
			updateNowPlaying();
			
			// If the service is paused on this playlist, the elapsed time starts blinking at once
			// instead of waiting for the next state broadcast.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this screen's playlist with
				// auto-start off, so binding alone is not meant to start playback.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// With refreshPending set, playback of the first track starts as soon as the
				// service is available, and the flag is cleared so it happens only once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// refreshCache needs both services, so each connection callback calls it and the
			// second one to arrive starts the task.
			refreshCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			@SuppressWarnings("rawtypes")
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;
			// The cache file name is set before the first refreshCache, so the records that
			// CacheStatusTask reads belong to this screen.
			cacheService.setCacheFile("Radio191018" + "_cache.dat");
			refreshCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// All three checks are needed: CacheStatusTask reads both services, and a non-null
		// cacheTask means one has already been started.
		if (audioService != null && cacheService != null && cacheTask == null) {
			cacheTask = new CacheStatusTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started while
	 * paused, stopped on Preparing, Playing, Stopped and in onStop, and those stops set the view
	 * visible again.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the service's position in the seek bar and time view. A position of -1 means no
	 * position and shows 0:00. The runnable reposts itself one second later only while the service
	 * is playing, so pausing or stopping ends the loop with no explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
	        	if (seekBar != null) {
		            int offset = audioService.getPosition();
		            if (offset != -1) {
		            	seekBar.setProgress(offset);
		            	setCurrentTime(TimeFormatter.format(offset));
		            } else {
		            	seekBar.setProgress(offset);
		                setCurrentTime("0:00");
		            }
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
		            }
	        	} else {
		            int offset = audioService.getPosition();
		            if (offset != -1) {
		                setCurrentTime(TimeFormatter.format(offset));
		            } else {
		                setCurrentTime("0:00");
		            }
		            if (audioService.isPlaying()) {
		            	currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
		            }
	        	}
        	}
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" and appends the URI when the item shows
     * its URL. For example, title "News", no album, artist "Ann" and year "1999" give "News (Ann,
     * 1999)". An item with no title gives only its URI, and the result is always passed through
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
    	String desc = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			desc = title;
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasAlbum || hasArtist || hasYear) {
    				desc = desc + " (";
    				if (hasAlbum) {
    					desc = desc +  album;
    					if (hasArtist) {
    						desc = desc +  ", " + artist;
    					}
    					if (hasYear) {
    						desc = desc + ", " + year;
    					}
    				} else if (hasArtist) {
    					desc = desc +  artist;
    					if (hasYear) {
    						desc = desc + ", " + year;
    					}
    				} else if (hasYear) {
    					desc = desc + year;
    				}
    				desc = desc + ")";
    			}
    			String url = item.uri;
    			if (item.showsUrl()) {
    				if (desc.length() > 0) {
    					desc = desc + " ";
    				}
    				desc = desc + url;
    			}
    		} else {
    			String url = item.uri;
    			if (url != null && url.length() > 0) {
    				desc = item.uri;
    			}
    		}
    	}
		String prompt = getString(R.string.listening_to, desc);
		return prompt;
    }
    
    /**
     * Records the choice, then checks the storage permission. Without it, the method either
     * explains first or asks at once, with the menu group as request code, and
     * onRequestPermissionsResult finishes the job. With it, the sound is set at once and the
     * pending choice is cleared.
     */
    private void setSoundWhenPermitted(int type, int id) {
    	pendingType = type;
    	pendingIndex = id;
    	
		int permission = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first; the positive button then requests the permission.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingType, that is the menu group, so
								// onRequestPermissionsResult can tell which sound type to set once
								// the user answers.
								ActivityCompat.requestPermissions(Radio191018.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				// showConfirmDialog gives the same listener to both buttons, so the switch above
				// also handles Cancel by clearing the pending choice.
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The request type is the context menu group: 1 ringtone, 2 notification, 3 alarm
			switch (type) {
				case 1:
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
    }
    
    /**
     * Asks the manager service to read the saved playlist file no older than the given age in
     * milliseconds; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when
     * resuming track info and 24 hours otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long expiration) {
		Intent i = new Intent("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.LOAD", null,
				this, Radio191018_PlaylistManager.class);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191018" + "_playlist.json");
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(i);
    }
    
    /**
     * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
     */
    void updateTrackInfoViews() {
    	trackInfoScrollY = 0;
    }
    
    /**
     * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
     */
    void refreshTrackInfoDisplay() {
    	removeDialog(2);
    }
    
    /**
     * Called with the loaded info. It clears the pending fetch state at once, then does the UI
     * work in a runnable on the main-thread handler: it closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
    	trackInfoTask = null;
    	trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A null result, or one that is the same object as LoadResult.empty(), leaves
					// only the item title and an empty stream block, which onPrepareDialog then
					// hides.
					if (info != null && info != LoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, the title text is the item title,
						// a blank line, then the song title.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title 
								+ lineSeparator + lineSeparator 
								+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, max listeners and bitrate, each from its own format string.
						StringBuilder shoutcast = new StringBuilder(
								info.online != 0 
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline)
							).append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners, 
									info.currentListeners,
									info.uniqueListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners,
									info.peakListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners,
									info.maxListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_bitrate,
									info.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so these are emptied and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
    }

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener is used for both buttons, so callers must switch on the button id they
		// receive.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.button_ok, okListener)
		.setNegativeButton(R.string.button_cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
	
	/**
	 * Shows Pause and hides Play only when the argument is true and the service holds this
	 * playlist; otherwise Play is shown. Callers pass whether the service is playing.
	 */
	private void updateControls(boolean currentOnly) {
		boolean isPlaying = currentOnly && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
	 * between fetching stream info and showing empty info straight away.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * One Toast is created and reused, so a new message replaces the text of the one on screen
	 * instead of queuing another toast.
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
	 * On API 23 and later, explains the need and then opens the system write-settings page for
	 * this package with request code 50; onActivityResult checks the result and goes on with the
	 * stored choice.
	 */
	@TargetApi(23)
	private void requestWriteSettings(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Hands the playlist to the playback service while keeping the service on the track it is
	 * playing. If the service already holds a different playlist that is not the same as the
	 * incoming one, nothing changes.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.prepare();
				// When the service's list does not match the local field, the current index is
				// carried over. The service's own index is kept if it still points at the item the
				// service is playing; otherwise the item is looked up in the new list by identity,
				// then by URI. For example, if the service is on index 4 but its item now sits at
				// index 2, index 2 is used.
				if (!old.matches(this.playlist)) {
					if (!old.isSamePlaylist(playlist)) {
						return;
					}
					Playlist ref = old;
					int currentIndex = ref.getCurrentIndex();
					if (currentIndex == -1 
							|| !AudioItem.areSame(ref.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = playlist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A -1 from the lookups fails isValidIndex, so the new playlist keeps its own
					// current index.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state into the new playlist, so the list rows and
				// savePlaybackState see the real state.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Writes the shuffle mode to the local playlist and to the service's playlist, which may be
	 * separate objects, and keeps it in the shared preferences file under PLAYLIST_MODE. commit
	 * writes at once, before the toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist savedList = audioService != null
				? audioService.getPlaylist()
				: null;
		if (savedList != null) {
			savedList.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist and stores it under
	 * REPEAT_MODE in the same preferences file as the shuffle mode. The menu calls it with a null
	 * message, so no toast is shown.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * -1 means the colour comes from the toolbar theme's swatch; any other value is used as given.
	 * The result tints the play, pause and stop buttons and colours the title and time texts.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, 
					R.attr.toolbar_theme);
			if (themeId != 0) {
				this.toolbarColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeId));
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		toolbarTint = this.toolbarColor;
		int themeId = ThemeUtils.resolveAttr(this, 
				R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeId), this.toolbarColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTrackView = (TextView) findViewById(R.id.track_title);
		if (currentTrackView != null) {
			currentTrackView.setTextColor(this.toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Each check has its own toast: external storage must be mounted, the position must be valid,
	 * live streams are refused, and a ringtone needs a phone radio. Only when all pass does
	 * SetRingtoneService get the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int id, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id)
					? playlist.getItem(id)
					: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", 
								item);
						
						i.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						
						i.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", 
								type);
						startService(i);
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
	 * The view is looked up on first use, so a call before the controls exist just does nothing.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
		
	/**
	 * statusText keeps the text even when no view exists yet; it is saved across recreation and
	 * checked when playback stops.
	 */
	private void setTrackTitle(String trackText) {
		statusText = trackText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackText);
		}
	}
	
	/**
	 * Marks the track current, then asks the service to play it by index. The item comes from the
	 * adapter, so an index the adapter cannot resolve starts nothing.
	 */
	private void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
			? adapter.getItem(id)
			: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			
			Intent i = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", id);
			startService(i);
			// Clearing the cached title view makes updateNowPlaying look it up again and write the
			// new track's title.
			titleView = null;
			// Without a live connection, the same play intent is used to bind; the connection
			// callback then calls updateNowPlaying.
			if (!audioBound) {
				audioBindPending = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by the menu are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}
	
    /**
     * Publishes an empty playlist template through the manager's static holder, then asks the
     * manager to fill it from the resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio191018_PlaylistManager.class);
		
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Radio191018" + "/radio" + "_" 
    		+ "playlist" + "_" + "682037" + "_" + "622020" + "_" + "191018";
		
		builder.expansionMode = ExpansionMode.AUTOMATIC;
		// The shuffle mode is carried into the expanded list, while repeat always starts OFF.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist pl = builder.build();
		Radio191018_PlaylistManager.setCurrentPlaylist(pl);
		
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191018_track_files);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191018_track_titles);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191018_track_descriptions);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191018_track_types);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191018" + "_playlist.json");
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(i);
    	startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls back
     * to the first row saved by savePlaybackState (0 when none is saved).
     */
    private void updateList() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
		    	recyclerView.setAdapter(new PlaylistAdapter(this, this, 
		    			this, playlist, 
		    			R.layout.audio_list_row_radio191018));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
    		// A pending refresh starts track 0 only if the service is stopped, or is paused on
    		// another playlist; the flag is cleared either way.
    		if (refreshPending && playlist != null && audioService != null) {
    			boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped()
    					|| (audioService.isPaused() && !playlistPlaying)) {
    				playTrack(0);
    			}
    			refreshPending = false;
    		}
    	}
    }
    
    /**
     * The local playlist's mode wins, then the service's, and SEQUENTIAL is used when neither
     * exists.
     */
    private ShuffleMode getPlaylistMode() {
    	ShuffleMode shuffleMode = null;
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

    /**
     * Saves the first fully visible row into this activity's own preferences for updateList. A -1
     * from the layout manager, as with an empty list, is stored as 0. Player state and current
     * index are saved only when a playlist exists.
     */
    private void savePlaybackState() {
    	if (layoutManager != null) {
	    	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisible == -1) {
	    		firstVisible = 0;
	    	}
			SharedPreferences prefs = this.getPreferences(0);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", firstVisible);
    				if (playlist != null) {
    					editor.putString("playerState", 
    							playlist.playbackState.name());
    					editor.putInt("currentTrack", 
    							playlist.getCurrentIndex());
    				}
	    			editor.commit();
	    		}
	    	}
    	}
    }
    
    /**
     * True when the service holds this screen's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
    	return audioService != null
    		&& playlist != null
    		&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
    	boolean canWrite;
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		canWrite = true;
    	} else {
    		canWrite = Settings.System.canWrite(this);
    	}
    	return canWrite;
    }
    
    /**
     * Counts as having a phone when no TelephonyManager is available; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = true;
        TelephonyManager tm = (TelephonyManager) 
        		getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
        	int type = tm.getPhoneType();
        	if (type == TelephonyManager.PHONE_TYPE_NONE) {
        		hasCellular = false;
        	}
        }
        return hasCellular;
    }
    
    /**
     * If the menu is not built yet, the request is kept in spinnerPending and onCreateOptionsMenu
     * starts the spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        } else {
        	spinnerPending = true;
        }
    }
    
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        spinnerPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * titleView is null, meaning on first use or after playTrack or onStop cleared it, and the
     * progress loop is started only while playing.
     */
    private void updateNowPlaying() {
    	if (audioService != null && isPlaylistPlaying()) {
    		if (audioService.hasTrack()) {
	    		if (titleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}
	    		int offset = audioService.getPosition();
	            if (offset != -1) {
	                setCurrentTime(TimeFormatter.format(offset));
	            } else {
	                setCurrentTime("0:00");
	            }
	            if (audioService.isPlaying() && currentTimeView != null) {
	            	currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
	            }
    		} else {
    			setCurrentTime("0:00");
    		}
    		updateControls(audioService.isPlaying());
    	}
    }

    /**
     * The playlist goes through the manager's static holder rather than the intent, so the holder
     * must be set before the service handles the SAVE action.
     */
    private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.action.SAVE", null, this,
				Radio191018_PlaylistManager.class);
		i.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191018" + "_playlist.json");
		Radio191018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
    }
    
	/**
	 * Negative positions are ignored, as are taps that do not map to a row.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
	    	playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id is the row position, which onContextItemSelected reads back. The ringtone entry
	 * appears only on devices with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// group 6: track info
				menu.add(6, position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String string = getString(R.string.Radio191018_activity_title);
		return string;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();
		String[] xml = r.getStringArray(R.array.activity_000_classes);
		return xml;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings page. If the setting is now allowed, the stored choice
	 * goes on to the storage permission step; otherwise the choice is dropped. The case then falls
	 * into default, which only breaks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setSoundWhenPermitted(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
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
	 * Transport buttons act through service intents. Prev and Next move the service when it holds
	 * this playlist, and otherwise only move the local index and redraw. The shuffle indicator
	 * toggles the mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
		    	if (audioService != null) {
		    		// The service gets this playlist before the play intent, so the index sent
		    		// with it refers to this list.
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 3;
					
					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex()
							: 0);
					i.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
					startService(i);
			    	getEventName();
			    	getActivityTitleForAnalytics();
		    	} 
			} else if (id == R.id.pause) {
		    	if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
		    	}
			} else if (id == R.id.stop) {
		    	if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
		    	}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
		    		Intent intent = new Intent(audioService.getPreviousAction(),
					        null, this, audioService.getClass());
			        startService(intent);
				} else if (playlist != null) {
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
		    		Intent intent = new Intent(audioService.getNextAction(),
					        null, this, audioService.getClass());
			        startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = playlist != null
						? playlist.repeatMode
						: RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                    	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                    	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                    	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
				}
			}
		}
	}

    /**
     * Item ids are row positions, and -1 is passed to the superclass. Groups 6 and 1 to 4 come
     * from onCreateTrackContextMenu; 11 to 19 are download, playback and cache actions on the same
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
        	handled = true;
        } else {
        	return super.onContextItemSelected(item);
        }
		switch (item.getGroupId()) {
	        case 6: // track info
	        	
	        	if (playlist != null) {
	        		AudioItem trackItem = playlist.getItem(id);
	        		if (trackItem != null) {
        				trackItem.type.isLiveStream();
	        			trackInfoItem = trackItem;
	                    // Showing dialog 3 runs onPrepareDialog, which starts the loader for
	                    // trackInfoItem.
	                    showDialog(3);
	        		}
	        	}
	            break;

	        case 1: // ringtone
	        	if (ringtoneEnabled) {
					// Setting a system sound may need the write-settings permission first;
					// requestWriteSettings stores the choice and resumes through onActivityResult.
					if (canWriteSettings()) {
						setSoundWhenPermitted(1, id);
					} else {
						requestWriteSettings(1, id);
					}
	        	}
	            break;

	        case 2: // notification sound
	        	if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWhenPermitted(2, id);
					} else {
						requestWriteSettings(2, id);
					}
	        	}
	            break;

	        case 3: // alarm sound
	        	if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWhenPermitted(3, id);
					} else {
						requestWriteSettings(3, id);
					}
	        	}
	        	break;
	            
	        case 4: // share
	        	if (shareEnabled) {
					Intent intent = null;
		        	if (playlist != null) {
		        		AudioItem trackItem = playlist.getItem(id);
		        		if (trackItem != null) {
		    				String prompt = describeItem(trackItem);
		    				
		    				if (prompt.length() == 0) {
		    					prompt = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
		    				}
		    				
		    				intent = new Intent(Intent.ACTION_SEND);
		    				intent.setType("text/plain");
		    				intent.putExtra(Intent.EXTRA_TEXT, prompt);
		        		} else {
				            Toast.makeText(this, 
				            		R.string.error_could_not_get_selected_item, 
				            		Toast.LENGTH_LONG).show();
		        		}
		        	} else {
			            Toast.makeText(this, R.string.error_no_playlist, 
			            		Toast.LENGTH_LONG).show();
		        	}
					if (intent != null) {
						startActivity(intent);
					}
	        	}
	        	break;
	            
	        case 11: // download and play
	        	if (playlist != null) {
	        		AudioItem trackItem = playlist.getItem(id);
	        		// Only downloadable items that are not live streams are fetched. With the
	        		// cache service bound it is called directly; otherwise the download is
	        		// requested by intent, with AUTOPLAY true for this group.
	        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
	        			if (cacheService != null) {
	        				cacheService.download(trackItem.uri, false, true);
	        			} else {
	        				Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, 
	        						getApplicationContext(), AudioCacheService.class);
	        				i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
	            			i.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
	        				startService(i);
	        			}
	        			getEventName();
	        			getActivityTitleForAnalytics();
	        		}
	        	}
	        	break;
	            
	        case 12: // download only
	        	if (playlist != null) {
	        		AudioItem trackItem = playlist.getItem(id);
	        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
	        			if (cacheService != null) {
	        				cacheService.download(trackItem.uri, false, false);
	        			} else {
	        				Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, 
	        						getApplicationContext(), AudioCacheService.class);
	        				i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
	            			i.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
	        				startService(i);
	        			}
	        		}
	        	}
	        	break;
	            
	        case 13: // cancel download
	        	if (playlist != null && cacheService != null) {
	        		AudioItem trackItem = playlist.getItem(id);
	        		if (trackItem != null) {
	        			cacheService.cancelDownload(trackItem.uri);
	        		}
	        	}
	        	break;
	            
	        case 19: // delete downloaded file
	        	if (playlist != null) {
	        		AudioItem trackItem = playlist.getItem(id);
	        		if (trackItem != null) {
	        			if (cacheService != null) {
	        				cacheService.deleteCachedFile(trackItem.uri);
	        			} else {
	        				Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, 
	        						getApplicationContext(), AudioCacheService.class);
	        				i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
	        				startService(i);
	        			}
	        		}
	        	}
	        	break;
	            
	        case 14: // play
                playTrack(id);
    			getEventName();
    			getActivityTitleForAnalytics();
	        	break;
	            
	        case 15: // play only
                playTrack(id);
    			getEventName();
    			getActivityTitleForAnalytics();
	        	break;
	            
	        case 16: // pause
	        	// Pause is sent only when the service holds this playlist and the chosen row is
	        	// its current track, so other rows cannot pause unrelated playback.
	        	if (audioService != null && playlist != null) {
	        		boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(id);
	        		if (playingFromThisList) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
	        			Intent intent = new Intent(audioService.getPauseAction(),
						        null, this, audioService.getClass());
				        startService(intent);
	        		}
	        	}
	        	break;
	            
	        case 17: // stop
	        	if (audioService != null && playlist != null) {
	        		boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(id);
	        		if (playingFromThisList) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
	        			Intent intent = new Intent(audioService.getStopAction(),
						        null, this, audioService.getClass());
				        startService(intent);
	        		}
	        	}
	        	break;
	            
	        // For the current track of this playlist, the player is reset and the cached progress
	        // is zeroed. For any other row only the cached progress is zeroed, which needs the
	        // cache service. The list is redrawn only if something changed.
	        case 18: // restart
	        	if (audioService != null && playlist != null) {
	        		boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(id);
	        		boolean changed = false;
	        		if (playingFromThisList) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
	        			audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						changed = true;
	        		} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
	        		}
	        		if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { 
                        	adapter.notifyDataSetChanged();
                        }
	        		}
	        	}
	            break;
	            
			default:
				return super.onContextItemSelected(item);
		}
        // handled is always true here, since id -1 returned earlier.
        return handled ? handled : super.onContextItemSelected(item);
    }

	/**
	 * Builds the controls and list, restores the track-info and spinner state saved by
	 * onSaveInstanceState, then picks the playlist source: load through the manager, build from
	 * resources, or wait for a manager operation already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio191018_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}
		
		boolean resume = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A pending fetch or an open info dialog counts as resuming, which makes the playlist
        	// load ask for a max age of 0.
        	resume = trackInfoItem != null || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	spinnerPending = savedInstanceState 
        			.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState
        			.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState
        			.getBoolean("PlaylistIsExpandable");
        }

    	refreshPending = false;
        // Unless the manager is already expanding, expandable playlists are loaded from the saved
        // file, and the rest are built from the resource arrays right away.
        if (!Radio191018_PlaylistManager.isExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Radio191018_track_types, 
        			R.array.Radio191018_track_files);
        	if (playlistExpandable) {
            	refreshNeeded = true;
            	// 24 * HOUR_IN_MILLIS is 86,400,000 ms, one day.
            	long expiration = resume || showingTrackInfo ? 0l : 24*DateUtils.HOUR_IN_MILLIS;
            	loadPlaylist(expiration);
        	} else {
    			PlaylistExpander builder = new PlaylistExpander(this);
    			builder.path = "Radio191018" + "/radio" + "_" 
    	    		+ "playlist" + "_" + "682037" + "_" + "622020" + "_" + "191018";
    			
    			builder = builder.addTracks(this,
    					R.array.Radio191018_track_files,
    					R.array.Radio191018_track_titles,
    					R.array.Radio191018_track_descriptions,
    					R.array.Radio191018_track_types);
    			builder.expansionMode = ExpansionMode.AUTOMATIC;
    			builder.shuffleMode = getPlaylistMode();
    			builder.repeatMode = RepeatMode.OFF;
    			builder.ownerClassName = this.getClass().getName();
    			playlist = builder.build();
    			updateList();
        	}
        } else {
        	// A manager operation from an earlier instance is still running, so the flags are
        	// worked out again only on a fresh start; a restored instance keeps its saved flags.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, 
            			R.array.Radio191018_track_types, 
            			R.array.Radio191018_track_files);
            	refreshNeeded = playlistExpandable;
        	}
        	if (Radio191018_PlaylistManager.isLoadingOrExpanding(this)) {
        		startRefreshSpinner();
        	}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the colour from the theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is an indeterminate
		// progress dialog whose cancel stops the running loader and removes itself.
		Dialog dialog = null;
		switch (id) {
			case 2: // track info
		    	LayoutInflater inflater = LayoutInflater.from(this);
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
		    		.setView(trackInfoView)
		    		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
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
				break;
			case 3: // getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
				    		// Removing dialog 3 makes the next showDialog(3) build a new dialog.
				    		removeDialog(3);
						}
					}
					
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon, or removed when sharing
        // is off.
        if (shareMenuEnabled) {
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
		
        // The refresh action exists only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (spinnerPending) {
            	startRefreshSpinner();
            }
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the loader so its result is not delivered to a destroyed activity, and drops the
		// pending item and service reference.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		boolean handled = false;
	    switch (option.getItemId()) {
			case R.id.share:
				// The share text prefers what the service is playing, skipping the "no track"
				// placeholder, and appends the URI when the item shows it. Without a track it
				// describes the list's current item, and with neither it names the app.
				String prompt = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						prompt = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.showsUrl()) {
						if (prompt.length() > 0) {
							prompt = prompt + " ";
						}
						prompt = prompt + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					prompt = describeItem(playlist.getCurrentItem());
				}
				if (prompt.length() == 0) {
					prompt = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
				}
 
				handled = true;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, prompt);
				startActivity(intent);
				break;
	            
			case R.id.stop:
		    	if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
		    	}
		    	handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so updateList can scroll back to it
				// when the new list arrives.
				savePlaybackState();
		    	expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
		    	handled = true;
				break;
			case R.id.shuffle_mode_on:
		    	// The shuffle cases leave handled false, so the item also goes to
		    	// super.onOptionsItemSelected.
		    	setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
		    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
			    	setRepeatMode(RepeatMode.OFF, null);
			    	handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
			    	setRepeatMode(RepeatMode.ONE_TRACK, null);
			    	handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
			    	setRepeatMode(RepeatMode.ALL_TRACKS, null);
			    	handled = true;
				}
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
                break;
		}
		return handled ? handled : super.onOptionsItemSelected(option);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		configRetained = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// scrolling earlier could be clipped to a shorter height.
							scrollView.post(new Runnable() {
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
        	}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream whose URI equals lastBadHtml is not fetched again; it shows the
				// dialog with empty info instead.
				if (item.type.isLiveStream()) {
               	 if (isNewHtml(item.uri)) {
            		 trackInfoItem = item;
                	 ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191018TrackLoadListener(this, item));
                	 trackInfoTask = task;
                	 task.execute(new String[]{item.uri});
                 } else {
                	 showTrackInfo(item, LoadResult.empty());
                 }
				} else {
					trackInfoItem = item;
					TrackInfoListener callback = new Radio191018TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						String filePath;
						try {
							AssetManager m = getAssets();
							filePath = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							AssetFileDescriptor afd = m.openFd(filePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio191018TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to describe, only a toast runnable is posted.
				if (handler != null) {
					handler.post(new Radio191018ToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only request codes 1 to 3 are handled here, and any empty grant array counts as a refusal.
	 * The pending choice is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's last
	 * status: EXPANDED expands again and SAVED reloads with a one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191018_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is read from the live view and
	 * saved only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", spinnerPending);
    	savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Starts binding and registers the three receivers. The updateNowPlaying at the end changes
	 * nothing until a service is bound, so the connection callback calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to Service
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create and register receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so only broadcasts that match an action and carry
			// no other category reach these receivers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache check, unbinds, unregisters and resets the view state. onStart then sets it up again
	 * from scratch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
    	if (playlistExpandable) {
	    	if (!Radio191018_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
	    	}
    	}
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
		// audioBindPending is cleared only here, so the next onStart may bind again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		// The blinker may have left the time hidden, so it is made visible before the screen
		// stops.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int position) {
		// -1 means no swatch colour, so the controls keep their background; the toolbar colours
		// are still reapplied with the second argument.
		if (color != -1) {
			controlsColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColors(position);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the cache reconciliation off the UI thread, reading the activity's playlist and
	 * services through its activity field, which must be set before execute. It returns whether
	 * any cache record changed, and only then does onPostExecute redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio191018 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needToRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean download = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentItem = playlistPlaying 
							? activity.audioService.getCurrentItem() 
							: AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks for cancellation on every item, so onStop can end a long
					// scan early.
					for (int i = 0; i < size && !CacheStatusTask.this.isCancelled(); i++) {					
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemURL = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(itemURL)) {
								CacheItem c = activity.cacheService.getItem(itemURL);
								// A record marked downloaded loses that mark unless caching is
								// enabled and the local file still exists; so when caching is off,
								// every downloaded mark is cleared.
								if (c.downloaded 
										&& !(keepCached 
											&& activity.cacheService != null
											&& itemURL != null 
											&& itemURL.length() > 0
											&& new File(activity.cacheService.getLocalPath(itemURL)).exists())) {
									activity.cacheService.setDownloaded(itemURL, false);
									needToRefresh = true;
								}
								
								CacheState state = c.state;
								// With auto-download on, queued entries are downloaded, except
								// live streams and items that are not downloadable.
								if (download && state == CacheState.QUEUED) {
									if (item.isDownloadable() 
											&& !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current item in this playlist is set to STOPPED.
									if (!playlistPlaying || !isCurrent) {
										activity.cacheService.setStatus(itemURL, CacheState.STOPPED);
										needToRefresh = true;
									}
								}
							}
							// The current item is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves its record unchanged.
							if (playlistPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemURL, CacheState.STREAMING);
										needToRefresh = true;
									} else {
										activity.cacheService.setStatus(itemURL, CacheState.PLAYING);
										needToRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemURL, CacheState.PAUSED);
									needToRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the downloaded marks are checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !CacheStatusTask.this.isCancelled(); i++) {					
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemURL = item.uri;
							if (activity.cacheService.hasItem(itemURL)) {
								CacheItem c = activity.cacheService.getItem(itemURL);
								if (c.downloaded 
										&& !(keepCached 
											&& activity.cacheService != null
											&& itemURL != null 
											&& itemURL.length() > 0
											&& new File(activity.cacheService.getLocalPath(itemURL)).exists())) {
									activity.cacheService.setDownloaded(itemURL, false);
									needToRefresh = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(needToRefresh);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The redraw is skipped if the task was cancelled, even when records changed.
			Boolean refresh = (Boolean) result;
			if (!CacheStatusTask.this.isCancelled() && refresh
					&& activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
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
	 * Handles the manager's results. LOADED and EXPANDED replace the playlist and hand it to the
	 * playback service; NOT_LOADED starts an expansion from resources; an ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	// Worked out before the field is replaced: true when the service holds no playlist
		    	// or the same one as the old local list.
		    	boolean playlistPlaying = audioService != null
		    					&&
		    					(
			    					(audioService.getPlaylist() == null
				    					||
				    					audioService.getPlaylist().isSamePlaylist(playlist)
				    				)
				    			);
			    	// A loaded list always starts with repeat OFF but keeps the current shuffle
			    	// mode, which getPlaylistMode reads from the old list before it is replaced.
			    	RepeatMode repeatMode = RepeatMode.OFF;
			    	ShuffleMode shuffleMode = getPlaylistMode();
					Playlist list = Radio191018_PlaylistManager.currentPlaylist();
					if (list != null) {
						playlist = list;
						playlist.repeatMode = repeatMode;
				        playlist.shuffleMode = shuffleMode;
				        syncPlaylist(playlist);
						updateList();
						// The loaded list is saved back at once through the manager, with the
						// repeat and shuffle modes just set.
						savePlaylist();
						if (playlistPlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
					    }
						updateNowPlaying();
						if (audioService != null && isPlaylistPlaying()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
			} else if ("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays; the
				// EXPANDED broadcast completes the process.
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    	boolean playlistPlaying = audioService != null
		    					&&
		    					(
			    					(audioService.getPlaylist() == null
				    					||
				    					audioService.getPlaylist().isSamePlaylist(playlist)
				    				)
				    			);
			    	RepeatMode repeatMode = RepeatMode.OFF;
			    	ShuffleMode shuffleMode = getPlaylistMode();
					Playlist list = Radio191018_PlaylistManager.currentPlaylist();
					if (list != null) {
						playlist = list;
						playlist.repeatMode = repeatMode;
				        playlist.shuffleMode = shuffleMode;
				        syncPlaylist(playlist);
						updateList();
						if (playlistPlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
					    }
					}
				stopRefreshSpinner();
			} else 	if ("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191018.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws on a name that is not a PlaylistStatus, so the manager must
					// send an exact constant name.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Broadcasts from the playback service are ignored unless the service holds this screen's
	 * playlist, so playback of another list does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (isPlaylistPlaying()) {
			    if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateValue);
					switch (state) {
						case Preparing:
			            	if (audioService != null) {
			            		setTrackTitle(audioService.getNowPlayingText());
			    			}
							updateControls(true);
					    	if (blinker != null && currentTimeView != null) {
					    		blinker.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
							
						case Stopped:
							// The seek bar is looked up only here, so the other branches leave it
							// alone until a Stopped broadcast has arrived.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControls(false);
					    	if (blinker != null && currentTimeView != null) {
					    		blinker.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
							// On stop, the title is blanked unless it already shows the "no track"
							// text.
							if (statusText != null 
									&& !statusText.equals(getString(R.string.no_track))) {
			            		setTrackTitle("");
							}
							break;
							
						case Playing:
							updateNowPlaying();
							updateControls(true);
					    	if (blinker != null && currentTimeView != null) {
					    		blinker.stop();
					    		currentTimeView.setVisibility(View.VISIBLE);
					    	}
							break;
							
						case Paused:
							updateControls(false);
					    	if (blinker != null) {
					    		blinker.start();
					    	}
							break;
							
						default:
							break;
					}
					// Each state change redraws the list, so the rows can show the new state of
					// the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
			    } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int updatedPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						seekBar.setProgress(updatedPosition);
						setCurrentTime(TimeFormatter.format(updatedPosition));
					} else {
						int updatedPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(updatedPosition));
					}
			    } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					// An empty text shows "no track". A non-empty text that arrives while stopped
					// blanks the title unless the title already shows "no track".
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
				    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
		            		&& statusText != null 
		            		&& !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
				    } 
					setTrackTitle(titleText);
			    } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
			        
			    } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
			    	String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
			    }
		    }
		}
	}

}
