/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with an AudioCacheService bound alongside for download and progress records. onCreate either
 * builds the playlist straight from resource arrays or asks the Radio191011_PlaylistManager
 * service to load it, falling back to expansion. The manager answers by broadcast;
 * PlaylistManagerReceiver adopts the result, passes it through syncPlaylistToService and redraws
 * the list. onStart binds both services and registers the receivers, and onStop reverses this,
 * while service broadcasts update the title, time, seek bar and play or pause buttons only while
 * the service holds this activity's playlist. Context menu entries set tones after write-settings
 * and storage permission round trips, share, download or control tracks, and open a progress
 * dialog that fetches track info into a second dialog.
 */
package com.mivorio.dev622020.app682037;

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

import java.io.File;
import java.io.IOException;

public class Radio191011 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

	private static boolean enabled = true;

	/**
	 * Returns radio_event: the lowercased activity type followed by a fixed suffix.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * -1 until onCreate resolves the accent colour; it is passed along when building the app-name
	 * fallback text for sharing.
	 */
	int accentColor = -1;

	/**
	 * Request codes for the storage permission; each one maps to a single RingtoneManager type in
	 * requestSetTone and onRequestPermissionsResult.
	 */
	private final static int REQUEST_STORAGE_RINGTONE = 1;
	private final static int REQUEST_STORAGE_NOTIFICATION = 2;
	private final static int REQUEST_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * The tone request waiting for a dialog or permission answer, as a request code and a list
	 * position; -1 means none. Every outcome resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private AudioService audioService;

	/**
	 * Flags that add entries to the track context menu and enable their handlers; the three tone
	 * entries start off and sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	// Controls whether the "share" entry appears in the list options menu.
	private boolean showShare = true;

	private SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeCurrent;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;

	/**
	 * Default tint for the controls; applyColors replaces it with the toolbar theme colour or with
	 * the content colour passed from onToolbarSwatchReady.
	 */
	private int textColor = -536870913;

	/**
	 * Chooses the tint for the playback controls. -1 means derive it from the swatch of the
	 * toolbar_theme attribute, leaving textColor unchanged when that attribute resolves to 0; any
	 * other value is used as given. Each view is looked up afresh and skipped when absent, because
	 * the controls come from a ViewStub whose content may not be there.
	 */
	private void applyColors(int pendingColor) {
		if (pendingColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, com.mivorio.dev622020.app682037.R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeId));
			}
		} else {
			textColor = pendingColor;
		}

		// themedColor keeps textColor unless a toolbar theme resolves, in which case the swatch's
		// accent replaces it, with textColor passed as the second argument.
		themedColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, com.mivorio.dev622020.app682037.R.attr.toolbar_theme);
		if (themeId != 0) {
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeId), textColor);
		}

		ImageView buttonPlay = (ImageView) findViewById(com.mivorio.dev622020.app682037.R.id.play);
		if (buttonPlay != null) {
			buttonPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView buttonPause = (ImageView) findViewById(com.mivorio.dev622020.app682037.R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView invTrackTitle = (TextView) findViewById(com.mivorio.dev622020.app682037.R.id.track_title);
		if (invTrackTitle != null) {
			invTrackTitle.setTextColor(textColor);
		}

		TextView invTimeCurrent = (TextView) findViewById(com.mivorio.dev622020.app682037.R.id.time_current);
		if (invTimeCurrent != null) {
			invTimeCurrent.setTextColor(textColor);
		}

		ImageView buttonStop = (ImageView) findViewById(com.mivorio.dev622020.app682037.R.id.stop);
		if (buttonStop != null) {
			buttonStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Row click from the adapter. Only non-negative positions start playback, through playTrack,
	 * which also rebinds the service when needed.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// It's possible for this event to be raised while data is loading, so be careful.
		if (position >= 0) {
			playTrack(position);
			String eventName = getEventName();
			String title = getActivityTitleForAnalytics();
		}
	}


	/**
	 * Receives the AudioService once a bind from onStart or playTrack completes. The binder is
	 * cast to ServiceBinder and the service is taken from its reference; then the controls are
	 * refreshed, a paused time display starts blinking, the two playlists are reconciled and the
	 * cache sync is attempted.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;
	
			// Update controls so they can reflect
			// the current playback state.
			updateControls();

			// The service reference is checked for null before each use below.
			if (audioService != null) {
				if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Keep our playlist and the service's playlist in step.
			if (playlist != null && audioService != null) {
				// An empty service playlist counts the same as none: ours is installed without
				// autostart, so nothing starts playing just because the activity connected.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// The service has no playlist. Give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds the same playlist, the activity switches to
					// the service's instance so its current index and playback state are the ones
					// actually in use, and the adapter is pointed at it. A different playlist in
					// the service is left alone.
					if (playlist.isSamePlaylist(svcPlaylist)) {
						boolean isSamePlaylist = false;
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isSamePlaylist);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A pending reveal starts the first track once the service and playlist are both
				// present, then clears itself so a later reconnection does not restart playback.
				if (pendingReveal) {
					playTrack(0);
					pendingReveal = false;
				}
			}
			// Called from both connection callbacks, so the cache sync starts as soon as whichever
			// service connects last is ready.
			refreshCache();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Asks the playlist manager service to load the playlist file, passing maxAgeInMillis as the
	 * maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent getPlaylist = new Intent("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.LOAD", null, this, Radio191011_PlaylistManager.class);
		getPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191011_playlist.json");
		getPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(getPlaylist);
	}

	/**
	 * Hands newPlaylist to the service, first carrying over what the service is doing. If the
	 * service's playlist does not match the activity's playlist yet is the same playlist as
	 * newPlaylist, the service's current track is located in newPlaylist. Example: the service's
	 * list has current index -1 while it plays an item with uri X, and X sits at index 2 of
	 * newPlaylist; the search by item, then by uri, finds 2 and makes it current.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						// A service holding some other playlist keeps it; newPlaylist is not
						// installed in that case.
						return;
					}
					// Find the track the service is on within the new playlist.
					int index = svcPlaylist.getCurrentIndex();
					// The service's stored index is trusted only when it points at the item the
					// service reports as current; otherwise newPlaylist is searched, and a null
					// current item gives -1.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, whether or not
				// the indexes needed adjusting.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or the same one; player type 3 is the value
			// this class sends with every handoff.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's playlist, a failed load falls back to expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean qualified;
			String action = intent.getAction();
			// qualified is worked out before playlist is reassigned, so it compares the service's
			// playlist with the previous one; getShuffleMode likewise reads the previous
			// playlist's mode, so shuffle carries over while repeat is reset to OFF.
			if ("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has none
				// or is already using this one.
				qualified = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				// The manager exposes its result through a static current playlist; when that is
				// null nothing changes, the controls included.
				Playlist pl = Radio191011_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;   
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Runs before refreshList so the adapter receives a playlist already carrying
					// the service's current index and state.
					syncPlaylistToService(playlist);

					refreshList();
					// A loaded playlist is written back through the manager, which also
					// republishes it as the manager's current playlist.
					savePlaylistFile();

					// Repeats the handoff for the case tested before reassignment, even when
					// syncPlaylistToService returned early.
					if (qualified) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();

					// Blink the time while the service is paused on our playlist.
					if (audioService != null) {
						if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: rebuild from the resource arrays; the answer comes back as
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to the service if it has none
				// or is already using this one.
				qualified = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist pl = Radio191011_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;   
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistToService(playlist);

					refreshList();

					if (qualified) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist came back, so the refresh animation stops either
				// way.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status extra is ignored; a present one must name a PlaylistStatus
				// constant, since valueOf throws IllegalArgumentException otherwise. Only
				// ERROR_EXPANDING has an effect.
				String s = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop; null means
	 * not registered, which keeps onStart from registering twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Registered in onStart for the tone service's result actions; it takes no action on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
	 * service's playlist is this activity's playlist, so playback started from another screen does
	 * not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					int player = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the name of a PlaybackState constant.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing: the status line takes the service's now-playing text, the
						// pause button shows, blinking stops with the time left visible, and the
						// time resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}
							setPlayPauseVisible(true);
							if (blinker != null && timeCurrent != null) {
								blinker.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
							updateControls();

							setPlayPauseVisible(true);
							if (blinker != null && timeCurrent != null) {
								blinker.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							break;
						// Paused: the play button returns and the blinker starts toggling the
						// time's visibility.
						case Paused:
							setPlayPauseVisible(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Stopped: the seek bar is looked up again because onStop clears the
						// field. The status line is blanked unless it already shows the no-track
						// text, so that message survives a stop.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(com.mivorio.dev622020.app682037.R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");

							setPlayPauseVisible(false);

							if (blinker != null && timeCurrent != null) {
								blinker.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							if (statusText != null) {
								if (!statusText.equals(getString(com.mivorio.dev622020.app682037.R.string.no_track))) {
									setStatusText("");
								}
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so each row can reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same position value drives both the seek bar and the formatted time;
						// without a seek bar only the time changes.
						int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					// A missing or empty text shows the no-track string. A non-empty text that
					// arrives while the service is stopped is blanked instead, unless the no-track
					// text is showing, matching the Stopped case above.
					String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					if (message == null || message.length() == 0) {
						message = getString(com.mivorio.dev622020.app682037.R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(com.mivorio.dev622020.app682037.R.string.no_track))) {
								message = "";
							}
						}
					}

					setStatusText(message);
				} else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
					// A null error message leaves the status line as it is.
					String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnection; bindRequested
	 * keeps onStart from binding again while a bind is still pending. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Tracks the cache bind the same way; onStart binds only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaybackTimer cacheMonitor;
	/**
	 * Receives the cache service. The cache file name is set before the sync runs, so the records
	 * the sync consults are those of this activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("Radio191011_cache.dat");
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// The task field doubles as a guard: it is set here and cleared only in onStop, so each
		// start of the activity runs at most one sync, and none until both services have
		// connected.
		if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Refreshes the controls from the service, only while it holds this activity's playlist. A
	 * position of -1 shows as 0:00. While the service plays, progressUpdater is scheduled one
	 * second ahead and then keeps rescheduling itself. Called from onStart, the audio connection,
	 * the PLAYLIST_LOADED broadcast, the Playing state and playTrack.
	 */
	private void updateControls() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					// trackTitle is null after onStop or playTrack, which is the cue to fetch the
					// now-playing text again.
					if (trackTitle == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrent != null) {
							timeCurrent.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				// A playing service shows the pause button; otherwise the play button shows.
				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The view is looked up lazily because the field is unset until the controls have been found.
	 */
	private void setTimeText(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(com.mivorio.dev622020.app682037.R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * The text is kept in statusText even when no view exists, so onSaveInstanceState can store it
	 * and the Stopped and text-change handling can compare against it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(com.mivorio.dev622020.app682037.R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	/**
	 * visible refers to the pause button: true hides play and shows pause, false does the reverse.
	 */
	private void setPlayPauseVisible(boolean visible) {
		// When the service is not on this playlist the play button is the one shown, whatever the
		// caller passed.
		visible = visible && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev622020.app682037.R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev622020.app682037.R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares playlists, not play state: true while the service holds the same playlist, whether
	 * it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Polls the service once a second while it plays, copying the position into the seek bar and
	 * time text. It reposts itself only while isPlaying holds, so a pause or stop ends the loop
	 * until updateControls schedules it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; dialog
	 * work from the track info callbacks is posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Current phase of the blink, flipped on each blinker tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Tick for the paused display: each run flips the time view between visible and invisible.
	 * Started for the Paused state and stopped for the other states and in onDestroy.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (timeVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Handles the control buttons. Play, pause and stop need the service and reach it as intents.
	 * Previous and next go to the service only while it holds this playlist; otherwise they move
	 * this playlist's cursor and redraw the list so the next play starts there, and with no
	 * playlist they show an error toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == com.mivorio.dev622020.app682037.R.id.play) {
				if (audioService != null) {
					// This playlist is installed in the service before every play request.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the track index sent is 0; with one it is the current
					// index, which may be -1.
					int extra = 0;
					if (playlist != null) {
						extra = playlist.getCurrentIndex();
					}
					playTrack.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", extra);

					playTrack.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);

					startService(playTrack);

					String eventName = Radio191011.getEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.pause) {
				if (audioService != null) {
					Intent pauseTrack = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseTrack);
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.stop) {
				if (audioService != null) {
					Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrack);
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevTrack = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevTrack);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextTrack = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextTrack);
				} else if (playlist != null){
					Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
					playlist.advance(reason);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode is replaced by
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(com.mivorio.dev622020.app682037.R.string.audio_shuffle_is_on)
					);
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.mivorio.dev622020.app682037.R.string.audio_shuffle_is_off)
					);
				}
			} else if (id == com.mivorio.dev622020.app682037.R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// reads as OFF, so ONE_TRACK comes next.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(com.mivorio.dev622020.app682037.R.string.repeating_current_song)
						);
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(com.mivorio.dev622020.app682037.R.string.repeating_all_songs)
						);
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(com.mivorio.dev622020.app682037.R.string.repeat_is_off)
						);
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to whatever playlist the service
	 * holds, stores its name under PLAYLIST_MODE in the AudioActivity preferences, and toasts the
	 * message when one is given. Menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		} else {
			pl = null;
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}

		// commit writes synchronously, so the stored mode is on disk when this returns.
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
	 * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
	 * One Toast is reused, so repeated presses replace its text rather than queuing several
	 * toasts.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Precedence: the activity's playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ids for the managed dialogs: DIALOG_STATUS is the progress dialog shown while info is
	 * fetched, DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_STATUS = 3;

	/**
	 * Below API 23 no runtime check is made and true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);

		}
		return result;
	}

	/**
	 * Builds the per-track context menu. The group id names the action and the item id carries the
	 * list position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				menu.add(6, position, 0, com.mivorio.dev622020.app682037.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev622020.app682037.R.string.audio_context_menu_title);
			}
			

			// The ringtone entry also needs telephony; the notification and alarm entries depend
			// only on their flags.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, com.mivorio.dev622020.app682037.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.mivorio.dev622020.app682037.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, com.mivorio.dev622020.app682037.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, com.mivorio.dev622020.app682037.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then whichever of album, artist and year
	 * exist in parentheses separated by commas, then the uri when the item shows its URL; with no
	 * title the uri alone is used. Examples: title Song, album A, year 1999 gives Song (A, 1999);
	 * title Song with only artist B gives Song (B). The result is placed into the listening_to
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				trackText = item.title;
				if (haveAlbum || haveArtist || haveYear) {

					trackText += " (";
					if (haveAlbum) {
						trackText += album;
						if (haveArtist) {
							trackText += ", " + artist;
						}
						if (haveYear) {
							trackText += ", " + year;
						}
					} else {
						if (haveArtist) {
							trackText += artist;
							if (haveYear) {
								trackText += ", " + year;
							}
						} else if (haveYear) {
							trackText += year;
						}
					}

					trackText += ")";
				}

				if (item.showsUrl()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				// No title: the uri stands in, or an empty text when the uri is also empty.
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				} else {
					trackText = "";
				}
			}
		}

		return getString(com.mivorio.dev622020.app682037.R.string.listening_to, trackText);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a manager reporting
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		boolean result = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}

		return result;
	}

	/**
	 * Label for the tone error toasts; any type other than the three RingtoneManager types throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(com.mivorio.dev622020.app682037.R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(com.mivorio.dev622020.app682037.R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(com.mivorio.dev622020.app682037.R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return result;
	}

	/**
	 * Starts setting a tone for the track at index. The request is stored first because the
	 * rationale dialog and the permission result arrive later and read it back. With storage
	 * permission already granted the tone is set at once and the request cleared; otherwise a
	 * rationale dialog or the system request follows and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestSetTone(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is
				// requested once the user confirms.
				showConfirmDialog(getString(com.mivorio.dev622020.app682037.R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public final void onClick(android.content.DialogInterface dialog, int which) {
							switch (which) {
								case android.content.DialogInterface.BUTTON_NEGATIVE: {
									// Do nothing.
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
								}
								case android.content.DialogInterface.BUTTON_POSITIVE: {
									// The stored request code goes with the permission request, so
									// onRequestPermissionsResult can tell which tone type to set.
									ActivityCompat.requestPermissions(Radio191011.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
								}
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(android.content.DialogInterface dialog) {
							// Do nothing.
							pendingRequestCode = -1;
							pendingIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission already held: the request code selects the RingtoneManager type, and an
			// unknown code does nothing.
			switch (requestCode) {
				case REQUEST_STORAGE_RINGTONE: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_STORAGE_NOTIFICATION: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_STORAGE_ALARM: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// Cleared here because no later callback will consume the request.
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Sets a track as a tone through SetRingtoneService. It needs mounted external storage, a
	 * playlist, a valid index and a non-live item, and a ringtone also needs telephony; each
	 * failure shows its own toast. The item, the playlist folder and the type travel as extras,
	 * and SetRingtoneReceiver is registered for the service's result actions.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state= Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is available for writing.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot become a tone; the toast names the requested type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(com.mivorio.dev622020.app682037.R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtone);
						} else {
							Toast.makeText(
									this,
									com.mivorio.dev622020.app682037.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(com.mivorio.dev622020.app682037.R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog queries a live
	 * stream's server only when this holds and otherwise shows an empty result.
	 */
	private boolean isNewSource(String addr) {
		return addr != null && !addr.equals(lastBadHtml);
	}

	/**
	 * Saved and restored with the instance state under LastBad7Html; volatile makes a write
	 * visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Texts for the track info dialog, filled by showTrackInfo and read by onPrepareDialog; they
	 * are saved with the instance state so a recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The fetch currently behind the status dialog, if any; cancelled when that dialog is
	 * cancelled and in onDestroy.
	 */
	private Cancelable trackInfoTask;
	/**
	 * Item whose info is wanted: set before the status dialog is shown, read in onPrepareDialog,
	 * and saved as a parcelable so a recreated activity can resume the request.
	 */
	private AudioItem pendingItem;

	private boolean retainingInstance;

	/**
	 * True while the info dialog should be on screen; onPrepareDialog fills the views only when it
	 * is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view: 0 for new info, otherwise the value saved
	 * in onSaveInstanceState.
	 */
	int trackInfoScrollY;

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An expander
	 * carrying this activity's path, shuffle mode, repeat OFF and owner class name is built and
	 * published as the manager's current playlist before the EXPAND request is sent. The answer is
	 * a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandPlaylist = new Intent("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio191011_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191011/radio_playlist_682037_622020_191011";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio191011_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four arrays give files, titles, descriptions and track types, the same ones onCreate
		// uses when the playlist is not expandable; the manager is also asked to save the result
		// to the playlist file.
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev622020.app682037.R.array.Radio191011_track_files);
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev622020.app682037.R.array.Radio191011_track_titles);
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev622020.app682037.R.array.Radio191011_track_descriptions);
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev622020.app682037.R.array.Radio191011_track_types);
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191011_playlist.json");
		expandPlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The animation starts after the request is sent and is stopped by the EXPANDED or
		// ERROR_EXPANDING handling.
		startService(expandPlaylist);

		startRefreshAnimation();
	}

	/**
	 * Set when an animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgress;
	private MenuItem refreshItem;

	/**
	 * Expands the refresh item's action view when the item exists, otherwise records the request
	 * in startProgress.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * Collapses the action view and clears any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}

	/**
	 * When set, the first track is played once the service and playlist are ready; whichever of
	 * the connection callback or refreshList handles it clears it.
	 */
	boolean pendingReveal;
	/**
	 * True when the resource arrays describe a playlist that needs expansion; it decides whether
	 * onStop saves and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the manager to save the activity's playlist to the playlist file; the resulting
	 * PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylistFile() {
		Intent savePlaylist = new Intent("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.action.SAVE", null, this, Radio191011_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191011_playlist.json");

		// Published as the manager's current playlist before the SAVE request is sent.
		Radio191011_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev622020.app682037.R.string.Radio191011_activity_title);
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
		return getResources().getStringArray(com.mivorio.dev622020.app682037.R.array.activity_000_classes);

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper, passing the string material.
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
	 * Dispatches context menu choices. The item id is the list position and the group id the
	 * action; a position of -1 or an unknown group goes to the superclass. Groups 11 to 19 add
	 * download, playback and cache actions to those built in onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		int position = item.getItemId();
		if (position != -1) {
			result = true;
			switch (item.getGroupId()) {
				// Track info: the item is kept in pendingItem and the status dialog is shown,
				// whatever the item's type; onPrepareDialog then starts the fetch.
				case 6: {
					// Track Info.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (!trackItem.type.isLiveStream()) {
								pendingItem = trackItem;
								showDialog(DIALOG_STATUS);
							} else {
								pendingItem = trackItem;
								showDialog(DIALOG_STATUS);

							}
						}
					}
					break;
				}
				// Tone requests need the write-settings permission first; without it
				// requestWriteSettings asks for it and onActivityResult resumes with
				// requestSetTone, which then handles the storage permission.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetTone(REQUEST_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_STORAGE_RINGTONE, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetTone(REQUEST_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetTone(REQUEST_STORAGE_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_STORAGE_ALARM, position);
						}
					}
					break;
				}
				// Shares one track's text, falling back to the app name when that text is empty.
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String nowPlaying = getNowPlayingText(trackItem);
								if (nowPlaying.length() == 0) {
									// Fall back to the default text rather
									// than sharing an empty string.
									nowPlaying = getString(
											com.mivorio.dev622020.app682037.R.string.listening_to,
											ColorUtils.getAppName(this, accentColor)
									);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Download, then play: uses the bound cache service directly or, when unbound,
				// starts it with a DOWNLOAD intent carrying the uri and the autoplay flag. Live
				// streams and items that are not downloadable are skipped.
				case 11: {
					// Download + Autoplay
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true);
								} else {
									Intent downLoad = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downLoad.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
									downLoad.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
									startService(downLoad);
								}

								String eventName = Radio191011.getEventName();
								String title = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				// Same as group 11 with autoplay off.
				case 12: {
					// Download (do not autoplay)
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, false);
								} else {
									Intent downLoad = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downLoad.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
									downLoad.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
									startService(downLoad);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					// Stop download
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track.
				case 14: {
					playTrack(position);
					String eventName = getEventName();
					String title = getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					String eventName = getEventName();
					String title = getActivityTitleForAnalytics();
					break;
				}
				// Pause here and stop in group 17 act only when the service holds this playlist
				// and the chosen position is its current track; autostart is turned off before the
				// intent is sent.
				case 16: {
					// Pause
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Restart: for the current track the service is reset and the cached progress set
				// to 0; for any other track only the cached progress is reset, which needs the
				// cache service. The list is redrawn only if something changed.
				case 18: {
					// Restart from the beginning
					boolean changed = false;
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.reset();
							if (audioCacheService != null) {
								String search = playlist.getUri(position);
								audioCacheService.setProgress(search, 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								String search = playlist.getUri(position);
								audioCacheService.setProgress(search, 0);
								changed = true;
							}
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				// Deletes the cached file through the bound service or, when unbound, through a
				// DELETE intent.
				case 19: {
					// Delete the cached file
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent deleteFile = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteFile.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
								startService(deleteFile);
							}
						}
					}
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Return from the system write-settings screen. If the permission is now granted and a tone
	 * request is pending, requestSetTone runs again and moves on to the storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					// We got the permission! Now make the ringtone change again.
					requestSetTone(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Result of the storage permission request. The index comes from pendingIndex because the
	 * request carries only the code; a denial or empty result sets nothing, and the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
								 String permissions[],
								 int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system screen that
	 * lets this package write settings. The positive button starts that screen for a result under
	 * REQUEST_CHANGE_SETTINGS; the negative button or a cancel drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;

		showConfirmDialog(getString(com.mivorio.dev622020.app682037.R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_NEGATIVE: {
								// Do nothing.
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}
							case android.content.DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(android.content.DialogInterface dialog) {
						// Do nothing.
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Shows a confirmation dialog; both buttons share one listener, which tells them apart by its
	 * which argument, and a back press goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
									android.content.DialogInterface.OnClickListener listener,
								   	android.content.DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio191011.this);
		android.support.v7.app.AlertDialog.Builder invBuilder = builder.setMessage(message);
		invBuilder.setPositiveButton(R.string.button_ok, listener);
		invBuilder.setNegativeButton(R.string.button_cancel, listener);
		invBuilder.setOnCancelListener(cancelListener);
		invBuilder.create().show();
	}

	/**
	 * Clears the pending fetch, so a recreated activity does not restart it.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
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
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Delivers fetched info: clears the pending fetch, then on the main thread replaces the status
	 * dialog with the info dialog. A null or empty result shows only the item's title; otherwise
	 * the title gains the current song and a server section lists status, listeners, peak, maximum
	 * and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
                    removeDialog(DIALOG_STATUS);

					// The empty result is compared by identity with LoadResult.empty(), the value
					// onPrepareDialog passes when it skips the query.
					if (result == null || result == LoadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The song follows a blank line: title Jazz and song Tune give Jazz, two
						// line separators, then Tune. An empty song leaves the title alone.
						String n = System.getProperty("line.separator");
						String song = result.getSongTitle();

						if (song.length() > 0) {
							trackInfoTitle = item.title + n + n + song;
						} else {
							trackInfoTitle = item.title;
						}

						String status;
						// online 0 reads as offline; any other value reads as online.
						if (result.online == 0) {
							status = getString(com.mivorio.dev622020.app682037.R.string.metadata_status_offline);
						} else {
							status = getString(com.mivorio.dev622020.app682037.R.string.metadata_status_online);
						}

						trackInfoShoutcast = status + n +
								getString(com.mivorio.dev622020.app682037.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + n +
								getString(com.mivorio.dev622020.app682037.R.string.metadata_peak_listeners, result.peakListeners) + n +
								getString(com.mivorio.dev622020.app682037.R.string.metadata_max_listeners, result.maxListeners) + n +
								getString(com.mivorio.dev622020.app682037.R.string.metadata_bitrate, result.bitrate);
					}

					// This info carries no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.uri);
                }
            });
        }
    }

	/**
	 * Background pass that brings the cache service's records in line with files on disk and with
	 * the service's playback. For every playlist item with a cache record, a downloaded flag is
	 * cleared when the file is missing; with the audio service present, queued items may start
	 * downloading, stale PLAYING or STREAMING records become STOPPED, and the current item's
	 * record becomes STREAMING, PLAYING or PAUSED. isCancelled is checked per item, so a cancel
	 * from onStop ends the loop.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191011 activity;

		@Override
		protected final Object doInBackground(Object[] vparams) {
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled no file is checked, exists stays false, and every
				// record marked downloaded is cleared.
				boolean checkSize = CachePreferences.isCacheEnabled();
				boolean doQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					AudioItem nowPlaying = null;
					// When the service holds another playlist an empty item stands in for now
					// playing, so no item counts as current.
					boolean haveCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (haveCurrent) {
						nowPlaying = activity.audioService.getCurrentItem();
					} else {
						nowPlaying = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean checkCurrent = item.isSameAs(nowPlaying);

							if (activity.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								if (cacheItem.downloaded) {
									// Potential to set downloaded = false.
									boolean exists = false;
									if (checkSize) {
										if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
											String path = activity.audioCacheService.getLocalPath(fileName);
											File file = new File(path);
											exists = file.exists();
										}
									}

									if (!exists) {
										activity.audioCacheService.setDownloaded(fileName, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto download enabled, a queued downloadable non-live item
								// is handed to download without autoplay.
								if (doQueued && state == CacheItem.CacheState.QUEUED) {
									// A queued item may be downloaded now.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
									// A record still marked PLAYING or STREAMING that is no longer
									// the service's current item is set to STOPPED.
									if (!haveCurrent || !checkCurrent) {
										// It was previously playing, but no more.
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							if (haveCurrent && checkCurrent) {
								// Potential to set status = playing or status = paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else {
									// Neither playing nor paused leaves the current record
									// unchanged.
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;

							if (activity.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								if (cacheItem.downloaded) {
									// Potential to set downloaded = false.
									boolean exists = false;
									if (checkSize) {
										if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
											String path = activity.audioCacheService.getLocalPath(fileName);
											File file = new File(path);
											exists = file.exists();
										}
									}

									if (!exists) {
										activity.audioCacheService.setDownloaded(fileName, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}


			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedResult = (Boolean) result;
			// The list is redrawn on the main thread only when something changed and the task was
			// not cancelled.
			if (!isCancelled() && updatedResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the two managed dialogs. The info dialog inflates its view and clears
	 * showingTrackInfo on OK or cancel. The status dialog is indeterminate; cancelling it cancels
	 * the running fetch, drops pendingItem and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev622020.app682037.R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder invBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = invBuilder.setView(trackInfoView).setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_STATUS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev622020.app682037.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							// removeDialog discards the managed instance, so the next showDialog
							// creates it again.
							removeDialog(DIALOG_STATUS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;

	}

	/**
	 * Inflates the list menu. The share item is pinned to the action bar with its icon, or removed
	 * when showShare is false; the refresh item is kept only when needRefresh holds, and a
	 * deferred animation is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev622020.app682037.R.menu.radio_list_options_menu, menu);

		boolean addShare = showShare;
		if (addShare) {
			MenuItem sharing = menu.findItem(com.mivorio.dev622020.app682037.R.id.share);
			if (sharing != null) {
				sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharing != null) {
					sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharing.setIcon(com.mivorio.dev622020.app682037.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev622020.app682037.R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(com.mivorio.dev622020.app682037.R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev622020.app682037.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu; items that leave result false also go to the superclass, the two
	 * shuffle items among them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Handle item selection
		switch (item.getItemId()) {
			case com.mivorio.dev622020.app682037.R.id.share: {
				String summary = "";
				// Share prefers the service's now-playing text, skipping the no-track text, and
				// adds the stream URL when the item shows it. With no track in the service, the
				// current item of the activity's playlist is used, and an empty result falls back
				// to the app name.
				if (audioService != null && audioService.hasTrack()) {
					// Get the title.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// Make sure it's not the string we use when there is no track.
						if (!title.equals(getString(com.mivorio.dev622020.app682037.R.string.no_track))) {
							summary = getString(com.mivorio.dev622020.app682037.R.string.listening_to, title);
						}
					}
					// If possible, specify a url for the stream.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (summary.length() > 0) {
							summary += " ";
						}
						summary += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					summary = getNowPlayingText(playlist.getCurrentItem());
				}

				if (summary.length() == 0) {
					// Fall back to the default text rather
					// than sharing an empty string.
					summary = getString(
							com.mivorio.dev622020.app682037.R.string.listening_to,
							ColorUtils.getAppName(this, accentColor)
					);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, summary);

				startActivity(shareIntent);

				result = true;
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.stop: {
				if (audioService != null) {
					Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrack);
				}
				result = true;
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.refresh: {
				// Refresh saves the list position and playback prefs before expanding the playlist
				// again.
				savePreferences();
				expandPlaylist();
				String eventName = getEventName();
				String title = getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat items act only when a playlist exists.
			case com.mivorio.dev622020.app682037.R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case com.mivorio.dev622020.app682037.R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// Always reports that there is no current track.
			case com.mivorio.dev622020.app682037.R.id.goto_current_track: {
				Toast.makeText(this, com.mivorio.dev622020.app682037.R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			}
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Connects to the services and broadcasts. The audio bind carries the START action and player
	 * type 3 and creates the service if needed. Each receiver is registered only when its field is
	 * null, matching the unregister and reset in onStop. updateControls runs at the end with
	 * whatever service reference remains.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service, if we aren't already connected.
		if (!serviceBound && !bindRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// again.
			bindRequested = true;

			Intent bindIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191011.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio191011_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The sync is cancelled and the field cleared so the next start can run a new sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			// The service keeps running after we unbind.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View fields are cleared so they are looked up again after a restart.
		trackTitle = null;
		seekBar = null;

		// Also clears any deferred animation request.
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running fetch, stops the blink and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev622020.app682037.R.layout.audio_main);
	}

	/**
	 * Fills the info dialog each time it is shown, or starts the fetch behind the status dialog.
	 * Each info section (artist, album, year, server, description) shows its heading, line and
	 * text only when its text is non-empty, and the title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(com.mivorio.dev622020.app682037.R.string.track_has_no_title));
					}
				}

				// Manage the Artist section of the dialog.
				View heading = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Manage the Album section of the dialog.
				heading = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.album_heading);
				line = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.album_line);
				text = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Manage the Year section of the dialog.
				heading = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.year_heading);
				line = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.year_line);
				text = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Manage the Shoutcast section of the dialog.
				heading = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Manage the Description section of the dialog.
				heading = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.description_heading);
				line = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.description_line);
				text = (TextView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out,
						// restoring trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_STATUS) {
			// Status dialog: the fetch depends on the item. A live stream queries its server when
			// isNewSource holds and otherwise shows an empty result at once; an asset is read
			// through an asset file descriptor; anything else is read from its uri. Each task
			// reports to a listener built from this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live stream: ask the stream server for its metadata.
					if (isNewSource(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191011TrackLoadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback = new Radio191011TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path example: folder music and uri a.mp3 give music/a.mp3; a
							// null or empty folder gives a.mp3.
							String rawPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(rawPath));
						} catch (IOException e) {
							// When the asset cannot be opened, the pending fetch is cleared and a
							// runnable built from the activity and the item is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio191011TrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No item to fetch: the dialog is removed and a toast tells so. The removal is posted
				// because the dialog is still being prepared.
				if (handler != null) {
					handler.post(new Radio191011ToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Saves the list position and playback prefs whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	/**
	 * Stores, in this activity's private preferences, the first fully visible row under listIndex,
	 * with NO_POSITION stored as 0, plus the playlist's playback state name and current index when
	 * a playlist exists. Nothing is stored before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_NAME, pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Key for the saved list position, read back in refreshList.
	 */
	private static final String PREF_NAME = "listIndex";

	/**
	 * Sets up the screen: inflates the controls stub, wires play, pause and stop to onClick,
	 * creates the list and restores the saved dialog and refresh state before obtaining the
	 * playlist. When the manager is idle, an expandable playlist is loaded from its file and any
	 * other is built from the resource arrays and shown; when the manager is busy, its broadcast
	 * delivers the playlist and only the refresh state is set up. Colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setToolbarTitle(com.mivorio.dev622020.app682037.R.string.Radio191011_activity_title);

		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev622020.app682037.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev622020.app682037.R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(com.mivorio.dev622020.app682037.R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(com.mivorio.dev622020.app682037.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(com.mivorio.dev622020.app682037.R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.mivorio.dev622020.app682037.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent as not yet resolved.
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		// Restore the saved state.
		boolean pendingTrackInfo = false;
		if (savedInstance != null) {
			showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			// The keys match those written in onSaveInstanceState.
			lastBadHtml = savedInstance.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}

			trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			trackInfoYear = savedInstance.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

			// The restored status goes through setStatusText so it also reaches the title view.
			statusText = savedInstance.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgress = savedInstance.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		pendingReveal = false;
		// No load or expansion running: an expandable playlist is loaded (falling back to
		// expansion) and shows the refresh action. Any other playlist is built straight from the
		// resource arrays.
		if (!Radio191011_PlaylistManager.isLoadingOrExpanding(this)) {
			// No load in progress yet.
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev622020.app682037.R.array.Radio191011_track_types, com.mivorio.dev622020.app682037.R.array.Radio191011_track_files);
			// An expandable playlist also gets the refresh action.
			if (playlistExpandable) {
				needRefresh = true;

				// Load at any age while track info is showing or pending;
				// otherwise accept a playlist up to a day old.
				loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Not expandable: the expander adds the tracks from the four arrays and the result
				// is built and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191011/radio_playlist_682037_622020_191011";
				Playlist.PlaylistExpander loaded = expander.addTracks(
						this,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_files,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_titles,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_descriptions,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_types
				);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// A fresh start with a busy manager still needs the expandable flag; after recreation
			// it came from the saved state.
			if (savedInstance == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_types,
						com.mivorio.dev622020.app682037.R.array.Radio191011_track_files
				);
				needRefresh = playlistExpandable;
			}

			// If the playlist is still being expanded, show the
			// refresh animation again.
			if (Radio191011_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout) findViewById(com.mivorio.dev622020.app682037.R.id.contentAdLayout));

		// The rotation of the default display is recorded when a display is available.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	private int rotation = -1;

	/**
	 * Toolbar colours are ready: a real background colour is stored and painted behind the
	 * controls, and the content colour, or -1 for the theme default, tints them.
	 */
	@Override
	protected void onToolbarSwatchReady(int pendingColor, int pendingContentColor) {
		if (pendingColor != -1) {
			toolbarColor = pendingColor;
			LinearLayout entab = (LinearLayout) findViewById(com.mivorio.dev622020.app682037.R.id.music_controls);
			if (entab != null) {
				entab.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(pendingContentColor);
	}

	private int themedColor;
	private int toolbarColor;

	/**
	 * Saves what onCreate restores: the pending item, the info dialog texts and scroll, the
	 * refresh state, expandability and the status text. The scroll is read live from the dialog
	 * while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(com.mivorio.dev622020.app682037.R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Coming back from stopped: an expandable playlist is re-expanded when the manager's status is
	 * EXPANDED, or reloaded with a one-day age when it is SAVED; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload the playlist depending on its status.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191011_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	/**
	 * Shows the current playlist: creates the adapter on first use with the radio row layout, or
	 * swaps the playlist into the existing one, then scrolls to the saved row. A pending reveal
	 * plays the first track when the service is stopped, or paused on a different playlist, and is
	 * then cleared.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev622020.app682037.R.layout.audio_list_row_radio191011);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {

				int pos = prefs.getInt(PREF_NAME, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}

			if (pendingReveal && playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

				boolean adjustScroll = audioService.isStopped();

				// Also start the first track when the service is paused
				// on a different playlist.
				if (!adjustScroll) {
					if (audioService.isPaused()) {
						if (!isSamePlaylist) {
							adjustScroll = true;
						}
					}
				}

				if (adjustScroll) {
					playTrack(0);
				}

				pendingReveal = false;
			}
		}
	}

	/**
	 * Plays the track at index: makes it current, checks that the adapter has an item there,
	 * installs the playlist in the service without autostart and sends a play intent carrying the
	 * index. trackTitle is cleared so the status is fetched again. When the service reference
	 * remains but the bind has ended, the same intent binds again; otherwise the controls refresh
	 * at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView must exist here; the item comes from the adapter, so a missing adapter or
		// item means nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playTrack.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);

				startService(playTrack);

				trackTitle = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(playTrack, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

}
