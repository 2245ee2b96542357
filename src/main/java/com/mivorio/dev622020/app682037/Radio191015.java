/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop,
 * next and previous requests to a bound AudioService as intents, and keeps per-track cache and
 * download records in line through a bound AudioCacheService. The playlist comes from
 * Radio191015_PlaylistManager, which loads saved JSON or expands the track resource arrays and
 * answers by broadcast; PlaylistManagerReceiver installs the result and syncs it with the service.
 * AudioServiceReceiver turns service broadcasts into button, seek bar, time and title updates, but
 * only while the service plays this playlist. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so every UI update from the services happens between
 * those two calls. Setting a track as a system sound passes through a write-settings check and a
 * storage permission prompt, with the pending request kept in two fields until the answer arrives.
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

public class Radio191015 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it once from ColorUtils.getAccentColor, and it is
     * passed to ColorUtils.getAppName when share text would otherwise be empty.
     */
    int defaultColor = -1;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the pending system-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means nothing pending. While a permission prompt is open this holds the context menu
	 * group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex holds the list position;
	 * setRequestCodeNone resets both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private PlaybackTimer playbackTimer;
	/**
	 * Overwritten in every onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Default tint until applyTheme runs; applyTheme replaces both values from the toolbar theme
	 * or from the given color.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected. serviceBindPending
	 * stops onStart and playTrack from issuing a second bind while one is still in flight; onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Each flag both adds its entry in onCreateTrackContextMenu and guards the matching group in
	 * onContextItemSelected, so an entry that is not offered is also not acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with an icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuShown = true;
	
	/**
	 * Toggled by blinkTask on each run so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and onPrepareDialog use it to do UI work from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * True when the track resources must be expanded by the playlist manager; then the playlist is
	 * loaded, saved and refreshed through that service instead of being built directly. Kept
	 * across instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; kept across
	 * instance state.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle, saved so a recreated activity shows the same title, and
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;

	private static boolean initialized = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so all instances of this activity share one navigation helper.
	 */
	private static MivorioActivity.ActivityNavigationHelper parentHelper = new MivorioActivity.ActivityNavigationHelper();

	/**
	 * Writes the first fully visible row under listIndex to activity-private preferences, plus the
	 * playlist's playback state and current index; refreshList reads listIndex back to restore the
	 * scroll. Does nothing before onCreate has set layoutManager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is fully visible, for example on an empty list; 0
			// makes the restore scroll to the top.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause returns
					// or the playlist is re-expanded.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves the local cursor first, then hands the playlist to the service and starts it with the
	 * play action and the track index. Nothing is sent when the adapter has no item at that index
	 * or the service is not connected, although the cursor has already moved.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		} 
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The same value 3 is written to playerType, and sent as the PLAYER_TYPE extra,
				// wherever this activity hands work to the service.
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);		
				// Clearing the reference makes updateNowPlaying see trackTitleView == null and
				// reload the title from getNowPlayingText; setTrackTitle looks the view up again.
				trackTitleView = null;
				// When not yet bound, binding makes onServiceConnected run updateNowPlaying; when
				// bound, the UI is refreshed at once.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);		
				} else {
					updateNowPlaying();
				}
			}
		}
	}
	
	/**
	 * statusText is recorded even when the view cannot be found, so the title survives in saved
	 * state and appears once the view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Looks the time label up lazily, because onCreate does not cache it and the inflated controls
	 * may not contain it.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);		
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists, for example before the playlist loads and the service binds.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object after
	 * onServiceConnected, then stores its name under PLAYLIST_MODE. Menu paths pass null to change
	 * the mode silently; onClick passes a message to show as a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, so reading it back needs Enum.valueOf with the same
				// constant names.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same shape as setPlaylistMode, except the service receives the mode through setRepeatMode
	 * rather than through its playlist field; stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private AudioService audioService;
	private AudioCacheService cacheService;
	
	private boolean cacheServiceBound;
	
	/**
	 * On connect it refreshes the now-playing UI, restarts the blink when this playlist is paused,
	 * then reconciles playlists: a missing or empty service playlist receives ours, a service
	 * playlist that is the same playlist replaces ours so both share one cursor and state, and a
	 * different playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; the null checks that follow
			// cover a reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    boolean playListIsAvailable = (servicePlaylist != null);
			    if (playListIsAvailable) {
			        playListIsAvailable = (servicePlaylist.size() != 0);
                }
				if (!playListIsAvailable) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance makes index and state changes the service
					// makes visible to this activity and its adapter without copying.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay is only consumed here once both a playlist and a service exist;
				// refreshList is the other place that consumes it.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				} 
			}			
			// The cache check needs both services, so each connection callback tries it and
			// whichever connects last actually starts it.
			refreshCache();
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	
	/**
	 * Sets the activity's cache file on the service before the first check, so the records
	 * compared belong to this playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("Radio191015_cache.dat");
			refreshCache();
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache service going away also drops the playback timer reference.
			playbackTimer = null;
		}

	};

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// cacheCheckTask is only reset in onStop, so at most one check runs between an onStart and
		// the following onStop.
		if ((audioService != null) && (cacheService != null) && (cacheCheckTask == null)) {
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.activity = this;
			cacheCheckTask.execute();
		}
	}
	
	/**
	 * Each run flips the time label between visible and invisible, making it blink while paused.
	 * The Paused broadcast and onServiceConnected start it; every other state stops it and forces
	 * the label visible so it never stays hidden.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {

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
	 * Reads the position from the service and shows it on the seek bar and time label, then
	 * reposts itself every 1000 ms while isPlaying holds, so the loop ends by itself once playback
	 * stops. A position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						// The seek bar receives -1 as given, while the label shows 0:00.
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Without a seek bar the repost goes through the time label, which
						// updateNowPlaying already requires to be non-null before the first post.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
		
	};

	/**
	 * True only when both the service and the local playlist exist and isSamePlaylist holds;
	 * broadcasts, prev/next routing and button states depend on it so activity for another
	 * playlist is ignored.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		} 
		return false;
	}

	// Handlers and listeners	

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
        switch (view.getId()) {
        case R.id.play:
        	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
		        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX",(playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
		        startService(serviceIntent);
		        getEventName();
				getActivityTitleForAnalytics();
        	}
        	break;

        case R.id.pause:
        	if (audioService != null) {
		        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
	        }
			break;

        case R.id.stop:
        	if (audioService != null) {
		        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
	        }
        	break;

        case R.id.prev:
        	if (isPlayingThisPlaylist()) {
		        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
        	} else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        	}
        	break;

        case R.id.next:
        	if (isPlayingThisPlaylist()) {
		        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
        	} else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        	}
        	break;

		case R.id.indicator_shuffle:
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
			// between the two.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * trackInfoTask is the running info fetch and pendingTrackInfoItem the item it is for; both
	 * are cleared when a result arrives or dialog 3 is canceled. lastBadHtml is kept across
	 * instance state and checked by isNewHtml.
	 */
	Cancelable trackInfoTask;
	AudioItem pendingTrackInfoItem;
	volatile String lastBadHtml;
	private void trackInfoItemReset() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog skips the network
	 * fetch for a live stream whose uri equals it.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && (!(html.equals(lastBadHtml))));
	}

	/**
	 * Id 2 is the track info dialog; its inflated view is kept in trackInfoView so onPrepareDialog
	 * and onSaveInstanceState can reach its fields, and closing it clears showingTrackInfo. Id 3
	 * is an indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
			    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceling the progress dialog aborts the fetch and forgets the item, and
					// removeDialog drops the managed dialog so it is rebuilt on the next request.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Receives the fetch result and posts the dialog work to the main thread. The task fields are
	 * cleared first, so a later cancel of dialog 3 cannot cancel a finished task. showingTrackInfo
	 * is set before showDialog(2) because onPrepareDialog fills the views only when it is true.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		trackInfoItemReset();
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					// info is compared with LoadResult.empty() by reference.
					if ((info == null) || (info == LoadResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Uses the platform line separator; a song title becomes item title, two
						// separators, then the song title.
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the separator: online or offline status, current
						// and unique listeners, peak, maximum, then bitrate.
						trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for this info.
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

	/**
	 * Builds the share text. Without a title it falls back to the uri, or to empty. With a title
	 * it appends the present artist, album and year in parentheses joined by ", ", then the url
	 * when showsUrl holds. Example: title T, artist A, no album, year Y gives "T (A, Y)". The
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title == null) || (title.length() == 0)) {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveArtist || haveAlbum || haveYear) {
					String info = title + " (";
					if (haveArtist) {
						info += artist;
						if (haveAlbum) {
							info += ", " + album;
						}
						if (haveYear) {
							info += ", " + year;
						}
					} else if (haveAlbum) {
						info += album;
						if (haveYear) {
							info += ", " + year;
						}
					} else if (haveYear) {
						info += year;
					}
					info += ")";
					title = info;
				}
				if (item.showsUrl()) {
					String uri = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title = title + uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Called after every prompt outcome so a stale request cannot be replayed by a later result.
	 */
	private void setRequestCodeNone() {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * From API 23 writing system settings needs a separate grant checked by
	 * Settings.System.canWrite; on earlier versions it is granted at install time, so true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Remembers the request, asks for confirmation, and on OK opens the system write-settings
	 * screen for this package; the return arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
	 * Cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog gives the same listener to both buttons, so the button is told
				// apart by which.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev622020.app682037"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				default:
					setRequestCodeNone();
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				setRequestCodeNone();
			}

		});
	}

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as a phone. Gates the ringtone entry and setSystemSound's ringtone branch.
     */
    private boolean hasPhone() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || ((tm != null) && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)));
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id;
     * onContextItemSelected reads both back. Entries are added only for a valid index, and the
     * info entry only when the item exists.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Negative positions are ignored, so a click that maps to no row starts nothing.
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
	 * One Toast is reused, so quick messages such as shuffle and repeat changes replace each other
	 * instead of queuing.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The item id carries the list position and the group id the action; -1 is not a track entry
	 * and goes to super. Each recognised group is reported as handled even when its conditions
	 * fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { // Callbacks from list context menu
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings access first; setAsSystemSound then checks storage
			// permission, and the group number travels on as the request code.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSystemSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setAsSystemSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setAsSystemSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares the describeTrack text as plain text through the system chooser; missing
			// playlist or item only shows an error toast.
			case 4:
				if (shareEnabled) {
					Intent sendIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(Radio191015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Only records the item and shows dialog 3; the fetch itself starts in
			// onPrepareDialog, which runs as that dialog is shown.
			case 6:
				// Show information about the selected track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Group 11 downloads with autoplay and group 12 without. With the cache service bound
			// the call is direct; otherwise the service is started with a DOWNLOAD intent carrying
			// the uri. Live streams and items not marked downloadable are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
				
			// Cancelling requires the bound cache service; there is no intent fallback here.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}				
				break;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause (16) and stop (17) act only when the service plays this playlist and the
			// chosen row is its current track, so other rows cannot affect playback.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		            audioService.playerType = 3;
		            audioService.setAutoStart(false);
			        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(serviceIntent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		            audioService.playerType = 3;
		            audioService.setAutoStart(false);
			        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(serviceIntent);
				}
				break;

			// Resets the saved progress of the row to 0. For the current track of this playlist
			// the service is also reset; the list is redrawn only when something was changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file directly through the bound service, or by starting it with a
			// DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}				
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return(handled);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.button_ok, listener)
			.setNegativeButton(R.string.button_cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and for ringtones a phone present; each failure shows its own toast. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setSystemSound(int trackIndex, int contentType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} 
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(contentType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && (contentType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", contentType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(contentType)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; anything else throws
	 * IllegalArgumentException. setSystemSound is only called with these three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(name);
	}
	
	/**
	 * contentType 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
	 * can map the answer back. Without storage permission it prompts, with a rationale dialog
	 * first when the system advises one; with permission it maps 1, 2 or 3 to the RingtoneManager
	 * type and then clears the pending request.
	 */
	private void setAsSystemSound(int contentType, int selectedTrack) {
		pendingRequestCode = contentType;
		pendingTrackIndex = selectedTrack;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals contentType here, having been set at the
							// top of this method.
							ActivityCompat.requestPermissions(Radio191015.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
							
						default:
							setRequestCodeNone();
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						setRequestCodeNone();
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, contentType);
			}
		} else {
			switch (contentType) {
			case 1:
				setSystemSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSystemSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSystemSound(selectedTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			setRequestCodeNone();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}		
	}
	
	/**
	 * Runs off the main thread over every playlist row. Downloaded flags are cleared when caching
	 * is off or the file is gone; with auto-download on, QUEUED downloadable non-live items start
	 * downloading; PLAYING or STREAMING records that are not the current track become STOPPED; the
	 * current track takes STREAMING, PLAYING or PAUSED from the service. Without a service only
	 * the downloaded check runs.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		
		Radio191015 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean playingThisPlaylist;
			boolean changed = false;
			
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cleanupDownloads = CachePreferences.isCacheEnabled();
				boolean startDownloads = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, rows are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every row, so the cancel in onStop ends the walk
					// early.
					for (int position = 0; ((position < count) && !isCancelled()); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Example: downloaded with caching disabled is cleared;
									// caching enabled but no local file is cleared; only caching
									// enabled with the file present keeps the flag.
									if (!(cleanupDownloads && activity.hasCachedFile(uri))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (startDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri, false, false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!(playingThisPlaylist && isCurrentTrack)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Runs whether or not the cache already has a record for the uri.
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int position = 0; ((position < count) && !isCancelled()); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(cleanupDownloads && activity.hasCachedFile(uri))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The result only reports whether any record changed, so onPostExecute redraws the
			// list only when needed.
			return(new Boolean(changed));
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread, so the adapter may be notified here; a canceled task leaves
			// the list alone.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
	}

	/**
	 * False for a missing service or an empty or null uri; otherwise true only when a file exists
	 * at the service's local path for that uri.
	 */
	boolean hasCachedFile(String uri) {
		return ((cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getLocalPath(uri)).exists()));
	}

	private CacheCheckTask cacheCheckTask;

	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED switches
	 * buttons, blink and progress by state and then redraws the list so row indicators follow;
	 * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
	 * shows the error message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
					// Enum.valueOf requires the STATE extra to name a PlaybackState constant
					// exactly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
				        updateControls(true);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
				        if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
                        setCurrentTime("0:00");
				        break;
					
					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
				        if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
				        updateControls(false);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text, so that
						// placeholder survives a stop.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlaying();
				        updateControls(true);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					case Paused:
				        updateControls(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
					}
					
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
			        if (seekBar != null) {
		           		int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
		            	seekBar.setProgress(position);
		            	setCurrentTime(TimeFormatter.format(position));
			        } else {
		           		int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
		            	setCurrentTime(TimeFormatter.format(position));
			        }
				} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while stopped, any other text is
					// blanked unless the title already shows no_track.
					if ((message == null) || (message.length() == 0)) {
						message = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && 
							(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						message = "";
					}
					setTrackTitle(message);
				} else if (!"com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					if (message != null) {
					    setTrackTitle(message);
				    }
		        }
			}
		}
		
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Saves the pending info item, dialog flags and contents, refresh flags and status text under
	 * keys onCreate reads back, so a recreated activity reopens the same dialog. The scroll offset
	 * is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The key must stay identical to the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private boolean startProgressWhenReady;
	
	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu replays it once
	 * the item exists.
	 */
	private void showRefresh() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the remembered request, so a spinner requested before the menu existed is not
	 * shown later.
	 */
	void hideRefresh() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
	 */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	void updateControls() {
		removeDialog(2);
	}

	/**
	 * Play and pause swap: pause is visible only when playing is true and the service plays this
	 * playlist. Example: playing true but another playlist active shows play, so a tap starts this
	 * playlist.
	 */
	private void updateControls(boolean playing) {
		boolean enablePlay = playing && isPlayingThisPlaylist(); 
		if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	if (enablePlay) {
	            playButton.setVisibility(View.GONE);
	    	} else {
	            playButton.setVisibility(View.VISIBLE);
	    	}
	    }

		if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (enablePlay) {
	            pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	            pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * -1 takes the color from the toolbar theme swatch, otherwise the given text color is used.
	 * The accent is derived from the swatch and themeColor; the play, pause and stop icons and the
	 * title and time labels are tinted with themeColor.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeAttr));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeAttr), themeColor);
		}
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Set false in onCreate; onServiceConnected and refreshList consume it when conditions allow.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 * 86400000 ms is 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.LOAD", null, this, Radio191015_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191015_playlist.json");
		loadIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The manager's current playlist is set to a shell carrying path, modes and owner before the
	 * EXPAND intent names the resource arrays to fill it from. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until one of those hides it.
	 */
	private void expandPlaylist() {
	    Intent expanderIntent = new Intent("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191015_PlaylistManager.class);
	    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
	    playlistBuilder.path = "Radio191015/radio_playlist_682037_622020_191015";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
	    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
	    playlistBuilder.ownerClassName = this.getClass().getName();
	    Radio191015_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191015_track_files);
		expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191015_track_titles);
		expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191015_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191015_track_types);
		expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191015_playlist.json");
		expanderIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		showRefresh();
	}

    /**
     * Creates the adapter once, later only swapping its playlist, then restores the scroll
     * position saved by savePlaybackState. Pending autoplay starts track 0 only when the service
     * is preparing or is paused on another playlist, and is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
	        if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191015));
		    } else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
			    int position = prefs.getInt("listIndex", 0);
			    if (layoutManager != null) {
	                layoutManager.scrollToPosition(position);
	            }
			}
			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				boolean playListHasTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !playListHasTrack)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
        }
	}

	// Takes over the service's current track position when the service plays the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist matching the current one keeps its own index. One that is not
				// the same playlist as the new one makes the method return without touching the
				// service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only while it still points at the service's
					// current item; otherwise the new playlist is searched by item, then by uri.
					// Example: index 4 holds another item, the item is found at 2, so the cursor
					// becomes 2.
					if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							newIndex = newPlaylist.indexOf(currentServiceItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist, keep the shuffle mode, reset repeat to
	 * OFF, sync with the service and redraw; LOADED also saves and refreshes the now-playing UI,
	 * EXPANDED hides the spinner. NOT_LOADED starts expansion. ERROR hides the spinner only for
	 * ERROR_EXPANDING. SAVED causes no change.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncServiceTrack = false;
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist: follow when the service has none or plays the same
				// one.
				syncServiceTrack = (audioService != null) ? (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// Read before replacement, so the shuffle mode carries over from the old playlist
				// or the service.
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
			    Playlist loadedPlaylist = Radio191015_PlaylistManager.getCurrentPlaylist();
			    if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlaylistMode;
					syncServicePlaylist(playlist);
					refreshList();
			    	savePlaylist();
					if (syncServiceTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}			
			    }
			} else if ("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	expandPlaylist();				
			} else if ("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncServiceTrack = (audioService != null) ? (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
			    Playlist loadedPlaylist = Radio191015_PlaylistManager.getCurrentPlaylist();
			    if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlaylistMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (syncServiceTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
			    }
			    hideRefresh();
			} else if (!"com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
					    hideRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191015_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Acts only when the service plays this playlist. With a track loaded it refreshes the title
	 * when the view reference was cleared by playTrack or onStop, shows the time, and starts the
	 * progress loop one second later while playing; without one it shows 0:00. Buttons then follow
	 * isPlaying.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
			        setCurrentTime("0:00");
				}
		        updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved state, then picks the
	 * playlist source. If the manager is idle and the tracks need expansion, the saved JSON is
	 * loaded; otherwise the playlist is built straight from the resource arrays. When the manager
	 * is already busy only the spinner is shown, and the result arrives after onStart registers
	 * the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio191015_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
		if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ColorUtils.getAccentColor(this); 
		}
        boolean needRefreshPlaylist;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch in progress or an open info dialog counts as needing a fresh playlist,
			// which sets the load age limit to 0 below.
			needRefreshPlaylist = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needRefreshPlaylist = false;
		}

        pendingAutoPlay = false;
        if (!Radio191015_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191015_track_types, R.array.Radio191015_track_files);
            if (playlistExpandable) {
		        needRefresh = true;
			    // The limit is 24 hours normally and 0 when restoring track info state.
			    loadPlaylist(((!showingTrackInfo && !needRefreshPlaylist) ? 86400000L : 0L));
            } else {
		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		    	builder.path = "Radio191015/radio_playlist_682037_622020_191015";
		        builder = builder.addTracks(this, R.array.Radio191015_track_files, R.array.Radio191015_track_titles, R.array.Radio191015_track_descriptions, R.array.Radio191015_track_types);
		        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
		        builder.repeatMode = Playlist.RepeatMode.OFF;
		        builder.ownerClassName = this.getClass().getName();
		        playlist = builder.build();
		        
		        refreshList();
            }
		} else {
            // After recreation these flags already came from the saved bundle; they are only
            // computed for a fresh start.
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191015_track_types, R.array.Radio191015_track_files);
                needRefresh = playlistExpandable;
            }
        	if (Radio191015_PlaylistManager.isLoadingOrExpanding(this)) {
	        	showRefresh();
	        }
        }
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyTheme(-1);
	}
	
	/**
	 * The controls bar takes the toolbar color, and the text color becomes the tint through
	 * applyTheme; -1 leaves the background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	private int toolbarColor;
	
	private int rotation = -1;

	/**
	 * Refresh is kept only when needRefresh holds; once the item exists a spinner requested
	 * earlier through startProgressWhenReady is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (menuItem != null) {
	    			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
			}
        } else {
			menu.removeItem(R.id.share);
        }
        if (needRefresh) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
	    		showRefresh();
	    	}
        } else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position, then re-expands the playlist. The shuffle items return
	 * unhandled so super also sees them, and the repeat items count as handled only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
	        getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		
		case R.id.share:
			{
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the url when shown; otherwise the current playlist row through
				// describeTrack; and finally the app name.
				String description = "";
				if ((audioService != null) && audioService.hasTrack()) { 
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!(title.equals(getString(R.string.no_track))))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if ((currentAudioItem != null) && currentAudioItem.showsUrl()) {
						String uri = currentAudioItem.uri;
						if (description.length() > 0) {
							description += " ";
						}
						description += uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					description = describeTrack(playlist.getCurrentItem());
				} 
				if (description.length() == 0) {
					description = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
				} 
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
			break;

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
			
		case R.id.stop:
			if (audioService != null) {
		        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(serviceIntent);
	        }
			handled = true;
			break;
		}
		return(handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Cancels any info fetch and stops the blink so no callback touches this activity afterwards,
	 * and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return(super.onPrepareOptionsMenu(menu));
	}
				
    /**
     * Request codes 1 to 3 come from setAsSystemSound; a grant applies the stored
     * pendingTrackIndex. The pending request is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: 
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				} 
			} 
			break;
			
			case 2: 
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} 
			} 
			break;
			
			case 3: 
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				} 
			} 
			break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		setRequestCodeNone();
	}

	/**
	 * After the write-settings screen returns, a granted request retries setAsSystemSound with the
	 * stored values, which then checks storage permission; a refusal clears the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setAsSystemSound(pendingRequestCode, pendingTrackIndex);
				} 
			} else {
				setRequestCodeNone();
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
	 * Persists scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields: each section's heading, divider and
	 * text are shown only when its string is non-empty and hidden otherwise, and a missing title
	 * falls back to track_has_no_title. Id 3 starts the fetch that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout has measured the new text;
							// trackInfoScrollY is read when the post runs.
							scrollView.post(new Runnable() { 
						        @Override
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
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream is fetched with ShoutcastInfoTask only when its uri differs from
				// lastBadHtml; otherwise the dialog shows at once without stream details.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
	                    ShoutcastInfoTask fetcher = new ShoutcastInfoTask(new Radio191015TrackLoadListener(this, item));
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener taskCallbacks = new Radio191015TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskCallbacks);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An empty or missing folder leaves the uri as the asset name; folder
							// f and uri a.mp3 give f/a.mp3.
							if ((folder != null) && !("".equals(folder))) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio191015TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask streamTask = new FileInfoTask(taskCallbacks);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, a toast runnable is posted instead of starting a fetch.
				handler.post(new Radio191015ToastRunnable(this));
			}
		}

	}


	/**
	 * For expandable playlists, the ad is refreshed and the manager's status decides what to
	 * resync: EXPANDED re-runs expansion, SAVED reloads with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio191015_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist to write is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.action.SAVE", null, this, Radio191015_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191015_playlist.json");
		Radio191015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Binds the audio service with the START action unless bound or already binding, binds the
	 * cache service, and registers the three receivers anew, since onStop unregisters and nulls
	 * them; then refreshes the now-playing UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playbackType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			if (!serviceBindPending) {
				serviceBindPending = true;
		        Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
		        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);			
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191015.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache check so the next onStart runs a fresh one, unbinds both services and unregisters all
	 * receivers. Clearing the view references makes the next updateNowPlaying reload the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio191015_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
			}
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}
	
	/**
	 * Supplies audio_main, which must contain the views onCreate looks up: the music_controls
	 * stub, recycler and contentAdLayout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onUserLeaveHint() {
    }


}
