/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. It keeps that list
 * in step with a bound AudioService, which does the playing, and a bound AudioCacheService, which
 * tracks downloads. The playlist comes from one of two places. Either Radio191014_PlaylistManager
 * supplies it: the activity starts that service with LOAD, EXPAND or SAVE intents, and the service
 * answers through broadcasts that PlaylistManagerReceiver handles. Or, when the resource tracks
 * are not expandable, the activity builds it at once from resource arrays. onStart binds both
 * services and registers the receivers; onStop saves the playlist, unbinds and unregisters, so
 * service callbacks and broadcasts arrive between those two calls. The shared state is the
 * playlist field, the audioService reference and the static playlist slot on the manager; context
 * menu actions also set ringtones, share labels, manage downloads and show a track information
 * dialog filled by background fetch tasks.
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

public class Radio191014 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean sSaveEnabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static ActivityNavigationHelper sLinkHelper = new ActivityNavigationHelper();
	private int toolbarColor;

	/**
	 * Holds the last text given to setTrackTitleText, even when the title view is missing. It is
	 * saved under "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT
	 * handlers compare it against the no_track string.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; it stays null until
	 * the first bind completes, which is why nearly every caller tests it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache connection completes; refreshCache and RefreshCacheTask need it together
	 * with audioService before any cache records are reconciled.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * refreshCache starts a task only while this is null, and only onStop cancels and clears it,
	 * so between a start and the next stop the reconciliation runs at most once.
	 */
	private RefreshCacheTask refreshTask;
	private View trackInfoView;
	/**
	 * The dialog contents live in these fields rather than only in views, so onSaveInstanceState
	 * can store them and onPrepareDialog can refill the inflated dialog after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose information is being fetched. It is saved as "GettingTrackInfo", and
	 * onPrepareDialog for the progress dialog reads it to choose which fetch task to start.
	 */
	AudioItem pendingTrackInfoItem;
	Cancelable trackInfoTask;
	/**
	 * A live stream whose URL equals this value skips the Shoutcast fetch and goes straight to an
	 * empty result; it survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * autoStartPending asks for track 0 to be played once a playlist and the service are both
	 * available; onServiceConnected and refreshList each consume it and reset it to false.
	 */
	private boolean playlistExpandable, autoStartPending;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a progress request made before the options menu existed;
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaybackTimer pendingRequest;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Request codes 1 to 3 serve three roles. They are the pendingPermissionType values, they are
	 * sent as the requestPermissions code, and onRequestPermissionsResult maps them back to
	 * RingtoneManager types. Example: 2 is stored, the storage permission is requested with code
	 * 2, and a grant calls setAsRingtone with TYPE_NOTIFICATION.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * startActivityForResult code for the system write-settings screen; onActivityResult resumes
	 * the pending ringtone request when it sees this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
	 * fill the matching dialog.
	 */
	private static final int SHOW_TRACK_INFORMATION = 2;
	private static final int TRACK_INFO_PROGRESS = 3;
	/**
	 * Bundle keys read in onCreate; onSaveInstanceState writes the same literal strings, so a
	 * change here must be made there too.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * -1 marks the colour as not yet known; onCreate replaces it with the theme accent, and the
	 * share fallback passes it to ColorUtils.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * -1 in either field means no permission flow is in progress. Every branch that ends a flow,
	 * whether by grant, refusal, cancel or result, resets both to -1.
	 */
	private int pendingPermissionType = -1, pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * bindRequested stops onStart from binding again while an earlier bind is still waiting for
	 * its connection. The menu flags gate both adding the context menu entries and acting on them,
	 * with ringtone, notification and alarm off and share on by default.
	 */
	private boolean serviceBound = false,
			bindRequested = false, ringtoneMenuEnabled = false,
			notificationMenuEnabled = false, alarmMenuEnabled = false,
			shareMenuEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Flipped by blinkTask on every run, so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so the Runnables that showTrackInfo and
	 * onPrepareDialog post through it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation captured in onCreate from the default display; it keeps the value it had when the
	 * activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * Bridges the bound AudioService into the activity. On connect it picks whose playlist wins,
	 * may start auto-play and triggers the cache reconciliation.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder holding a reference to the service; get() can yield
			// null, so the checks below test audioService again before using it.
			Radio191014.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio191014.this.serviceBound = true;
			// Runs first so the title, time and buttons reflect whatever the service was already
			// doing before this activity bound to it.
			Radio191014.this.syncPlaybackUi();

			// If the service is already paused on this playlist, the time text starts blinking
			// just as it would after a Paused broadcast.
			if ((Radio191014.this.audioService != null)
					&& (Radio191014.this.isPlayingThisPlaylist())
					&& (Radio191014.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio191014.this.blinkTask != null)) {
				Radio191014.this.blinkTask.start();
			}

			if ((Radio191014.this.playlist != null) && (Radio191014.this.audioService != null)) {
				Playlist servicePlaylist = Radio191014.this.audioService.getPlaylist();

				// There are three outcomes. An empty service takes this activity's playlist
				// without auto-start. A service holding the same playlist wins, and its instance
				// is adopted here so the current index and state match what is playing. A service
				// on another playlist is left untouched.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					Radio191014.this.audioService.setPlaylist(Radio191014.this.playlist);
					Radio191014.this.audioService.playerType = 3;
					Radio191014.this.audioService.setAutoStart(false);
				} else if (Radio191014.this.playlist.isSamePlaylist(servicePlaylist)) {
					Radio191014.this.playlist = servicePlaylist;
					Radio191014.this.audioService.playerType = 3;
					Radio191014.this.audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Radio191014.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play waits for the service connection, because playTrack needs audioService
				// to send the play intent.
				if (Radio191014.this.autoStartPending) {
					Radio191014.this.playTrack(0);
					Radio191014.this.autoStartPending = false;
				}
			}
			// Either connection may finish second; refreshCache runs the task only once both
			// services are present, so whichever connects last starts it.
			Radio191014.this.refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			Radio191014.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			Radio191014.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio191014.this.cacheServiceBound = true;
			// The cache records file is named before refreshCache so the reconciliation reads this
			// activity's records.
			Radio191014.this.audioCacheService.setCacheFile("Radio191014_cache.dat");
			Radio191014.this.refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Radio191014.this.cacheServiceBound = false;
			// pendingRequest is dropped along with the cache connection.
			Radio191014.this.pendingRequest = null;
		}
	};

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache()
	{
		// All three conditions are needed: the task dereferences both services, and a running or
		// finished task still held in refreshTask blocks a second one.
		if ((this.audioService != null) && (this.audioCacheService != null) && (this.refreshTask == null)) {
			this.refreshTask = new RefreshCacheTask();
			this.refreshTask.activity = this;
			this.refreshTask.execute();
		}
	}

	/**
	 * RepeatingTask calls this Runnable repeatedly between start and stop. Starting with
	 * blinkVisible false, the first run hides the time and sets the flag true, and the next run
	 * shows it again.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio191014.this.currentTimeView == null) {
				return;
			}

			if (Radio191014.this.blinkVisible) {
				Radio191014.this.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				Radio191014.this.currentTimeView.setVisibility(View.INVISIBLE);
			}

			Radio191014.this.blinkVisible = !Radio191014.this.blinkVisible;
		}
	});

	/**
	 * Polls the service position once a second while it reports playing and stops rescheduling
	 * itself as soon as it does not. A position of -1 means no position, shown as "0:00". The
	 * repost goes through the seek bar when there is one, otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio191014.this.audioService == null) {
				return;
			}

			if (Radio191014.this.seekBar != null) {
				int position = Radio191014.this.audioService.getPosition();
				if (position != -1) {
					Radio191014.this.seekBar.setProgress(position);
					Radio191014.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Radio191014.this.seekBar.setProgress(position);
					Radio191014.this.setCurrentTimeText("0:00");
				}

				if (Radio191014.this.audioService.isPlaying())
					Radio191014.this.seekBar.postDelayed(Radio191014.this.progressUpdater, 1000L);
			} else {
				int position = Radio191014.this.audioService.getPosition();
				if (position != -1)
					Radio191014.this.setCurrentTimeText(TimeFormatter.format(position));
				else {
					Radio191014.this.setCurrentTimeText("0:00");
				}
				if (Radio191014.this.audioService.isPlaying())
					Radio191014.this.currentTimeView.postDelayed(Radio191014.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * One Toast instance is reused with its text replaced, so a new message takes over the toast
	 * on screen. Null or empty messages are dropped.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the track position as its item id and the action as its group id: 6 is info,
	 * 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected switches on that
	 * group. An invalid position adds no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsRingtone that
			// refuses ringtones on devices without a phone.
			if ((this.ringtoneMenuEnabled) && (hasPhoneService())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}

	}

	/**
	 * backgroundColor -1 means take the text colour from the toolbar theme swatch; any other value
	 * is used as the text colour directly. The player icons are tinted with SRC_IN, which keeps
	 * their shape and replaces their colour, and the title and time texts get the same colour.
	 */
	private void applyThemeColors(int backgroundColor)
	{
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				this.textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbarTheme));
		} else {
			this.textColor = backgroundColor;
		}

		// The accent starts as the text colour and is replaced only when a toolbar theme attribute
		// resolves.
		this.accentColor = this.textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarTheme), this.textColor);
		ImageView pauseView;
		TextView titleView;
		TextView timeView;
		ImageView stopView;
		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}

		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.textColor);
		}

		stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache, unlike the title
	 * view. Without the view in the layout the call does nothing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}

		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	private void setTrackTitleText(String text)
	{
		// Stored before the view lookup, so the text survives for onSaveInstanceState even if the
		// layout has no title view.
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}

		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. It appends the URI when the item shows its URL and falls back to the URI,
	 * or "", when there is no title. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". The result is wrapped in the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		String title;
		String artist;
		String album;
		String year;
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				label = title;

				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					label = label + " (";

					if (hasArtist) {
						label = label + artist;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasAlbum) {
						label = label + album;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}

					label = label + ")";
				}

				if (item.showsUrl()) {
					if (label.length() > 0) {
						label = label + " ";
					}

					label = label + item.uri;
				}
			} else {
				// A null or empty URI collapses to "", so the format string never receives null.
				label = item.uri;
				if ((label != null) && (label.length() > 0)) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		}

		return getString(R.string.listening_to, new Object[] { label });
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compares the service's playlist with this one through isSamePlaylist, so UI updates and
		// remote control intents apply only when the service is on this playlist.
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private boolean cachedFileExists(String url)
	{
		// False when the cache service is not bound or the URL is empty; otherwise it checks the
		// file at the cache service's local path for that URL.
		return (this.audioCacheService != null) && (url != null) && (url.length() > 0)
				&& (new File(this.audioCacheService.getLocalPath(url)).exists());
	}

	/**
	 * Creates the adapter with this activity as its context and listeners on the first call and
	 * swaps its playlist afterwards. It restores the scroll row saved by savePreferences, then
	 * performs any pending auto-start.
	 */
	private void refreshList()
	{
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_radio191014));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// "listIndex" is written by savePreferences into the same private preferences,
				// with 0 as the default for a first run.
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if ((this.autoStartPending) && (this.playlist != null)
					&& (this.audioService != null)) {
				boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Auto-play starts track 0 only when the service is stopped, or paused on a
				// different playlist; a service paused on this playlist is left paused. The flag
				// is cleared either way.
				if ((this.audioService.isStopped())
						|| ((this.audioService.isPaused()) && (!isSame))) {
					playTrack(0);
				}
				this.autoStartPending = false;
			}
		}
	}

	/**
	 * Takes the shuffle mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The new mode goes on both this playlist and the service's playlist (they may be one object)
	 * and is committed synchronously as PLAYLIST_MODE in the shared "AudioActivity" preferences
	 * file.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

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

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Mirrors setPlaylistMode for the repeat mode, which reaches the service through setRepeatMode
	 * and is stored as REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(R.string.button_ok, listener).setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the type and track so onRequestPermissionsResult and onActivityResult can finish the
	 * job later. Without storage permission it shows a rationale dialog or asks directly, using
	 * the type as the request code. With permission it maps the type to a RingtoneManager type,
	 * applies it at once and clears the pending state.
	 */
	private void handleRingtonePermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;

		final int permissionType = type;
		final int permissionTrack = trackIndex;
		int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The default case comes first but the switch still matches by value;
							// any button other than positive or negative clears the pending
							// request.
							switch (which) {
							default:
								Radio191014.this.pendingPermissionType = -1;
								Radio191014.this.pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio191014.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Radio191014.this.pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Radio191014.this.pendingPermissionType = -1;
								Radio191014.this.pendingPermissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio191014.this.pendingPermissionType = -1;
							Radio191014.this.pendingPermissionTrack = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					permissionType);
			}
		} else {
			switch (permissionType) {
			case REQUEST_RINGTONE_PERMISSION:
				setAsRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				setAsRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				setAsRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime write-settings permission, so the check passes;
		// from M on it asks Settings.System.canWrite.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| (Settings.System.canWrite(this));
	}

	/**
	 * Records the pending request and offers the system screen that grants write-settings access
	 * to this package. On OK it opens that screen with code 50, and onActivityResult checks again
	 * and continues with the storage permission step.
	 */
	private void handleWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					default:
						Radio191014.this.pendingPermissionType = -1;
						Radio191014.this.pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
						Radio191014.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio191014.this.pendingPermissionType = -1;
						Radio191014.this.pendingPermissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio191014.this.pendingPermissionType = -1;
					Radio191014.this.pendingPermissionTrack = -1;
				}
			});
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
		// getPhoneType 0 is PHONE_TYPE_NONE, so Wi-Fi-only devices report false; a missing
		// TelephonyManager counts as having a phone.
		return (telephony == null) || (telephony.getPhoneType() != 0);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAge as the max-age extra.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter falls
	 * back to loadPlaylistFromResources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.LOAD", null, this,
				Radio191014_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191014_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Builds a base playlist and parks it in the manager's static slot before sending the EXPAND
	 * intent with the four resource array ids and a save-after flag. Progress shows until
	 * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio191014_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191014/radio_playlist_682037_622020_191014";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio191014_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio191014_track_files);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio191014_track_titles);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio191014_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio191014_track_types);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191014_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu expands the refresh item once it exists.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		// Cleared even when there is no menu item, so a deferred progress request does not appear
		// later.
		this.startProgressWhenReady = false;
	}

	private static String getAnalyticsEvent() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void updatePlayButtons(boolean forcePlay)
	{
		// Pause shows only when the caller reports playing and the service holds this playlist;
		// otherwise play shows. Exactly one of the two is visible whenever both views exist.
		boolean playing = (forcePlay) && (isPlayingThisPlaylist());
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (this.playButton != null) {
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (this.pauseButton != null)
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
	}

	private void savePreferences()
	{
		if (this.layoutManager != null) {
			// The first fully visible row is saved as "listIndex"; -1 (no row fully visible)
			// becomes 0. The playlist state name and current index go into the same commit.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the current index even when the row lookup fails. It then hands the playlist to the
	 * service and starts the play action with the index as TRACK_INDEX. recyclerView must already
	 * be set by onCreate.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next syncPlaybackUi rewrite the title,
			// since that method sets the title only while this view is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				// Flag 1 is BIND_AUTO_CREATE; when not bound, the UI sync is left to
				// onServiceConnected.
				bindService(intent, this.serviceConnection, 1);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Does nothing unless the service plays this playlist. It refreshes the title only when the
	 * title view is not yet cached, shows the position or "0:00", and starts the one-second
	 * progress polling while playing.
	 */
	private void syncPlaybackUi() {
		if ((this.audioService != null) && (isPlayingThisPlaylist())) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitleText(this.audioService.getNowPlayingText());
				}

				int pos = this.audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The static slot on the manager carries the playlist to the SAVE handler; the resulting
	 * PLAYLIST_SAVED broadcast is received but triggers nothing.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.action.SAVE", null, this,
				Radio191014_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191014_playlist.json");
		Radio191014_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((this.audioService != null) && (loadedPlaylist != null)) {
			Playlist currentPlaylist = this.audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.prepare();
				// If the service is on neither the current playlist nor the loaded one, it is
				// playing something else, and the method returns without replacing it.
				if (!currentPlaylist.matches(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// The service's index is kept if it still points at the item actually playing.
					// Otherwise the item is searched in the loaded list, first as an item and then
					// by URI. Example: the service plays X, which the reload moved from index 3 to
					// 5, so the loaded playlist gets index 5.
					int newIndex = currentPlaylist.getCurrentIndex();
					if ((newIndex == -1)
							|| (!AudioItem.areSame(currentPlaylist.getItem(newIndex),
									this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = loadedPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							newIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(newIndex)) {
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The loaded playlist takes over the service's playback state so rows and buttons
				// show the same state after the swap.
				loadedPlaylist.playbackState = this.audioService.getState();
			}

			// Reached when the service had no playlist or matched one of the two, and the service
			// then plays from the loaded instance.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Turns a RingtoneManager type into a label for toasts; any other type throws. setAsRingtone,
	 * its only caller, is passed only the three types below.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, the item is a live stream, or a ringtone is asked for on a device without a
	 * phone. Otherwise SetRingtoneService does the work, with the item, playlist folder and type
	 * as extras.
	 */
	private void setAsRingtone(int index, int type) {
		AudioItem item = null;

		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream())
						Toast
								.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
												new Object[] { getRingtoneTypeName(type) }),
										Toast.LENGTH_LONG).show();
					else if ((!hasPhoneService())
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { getRingtoneTypeName(type) }),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Play starts the current track, or 0 without a playlist; pause and stop send their actions.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Previous
	 * and next go to the service when it plays this playlist; otherwise they move the local
	 * current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			Playlist.RepeatMode repeatMode;
			switch (view.getId()) {
			case R.id.play:
				// Play needs a connected service; a tap before the connection completes does
				// nothing.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev622020.app682037.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// With no playlist the cycle starts from OFF, so the first tap always selects
				// ONE_TRACK.
				repeatMode = (this.playlist != null)
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id is the track position. onCreateTrackContextMenu adds every entry with the row
		// position as its id and the action as its group. An id of -1 goes to the superclass.
		int id = item.getItemId();
		boolean processed;

		if (id != -1) {
			// The item id is the track position, not an action type; the group id picks the
			// action.
			int type = id;

			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					// Writing the system setting comes first; handleWriteSettingsPermission later
					// continues into the storage permission step through onActivityResult.
					if (canWriteSettings()) {
						handleRingtonePermission(REQUEST_RINGTONE_PERMISSION, type);
					} else {
						handleWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, type);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, type);
					} else {
						handleWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, type);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(REQUEST_ALARM_PERMISSION, type);
					} else {
						handleWriteSettingsPermission(REQUEST_ALARM_PERMISSION, type);
					}
				}
				break;
			// Shares the same label the context header would describe. An empty label falls back
			// to the app name inside the listening_to text.
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent = null;

					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(type);
						if (shareItem != null) {
							String label = buildTrackLabel(shareItem);
							if (label.length() == 0) {
								label = getString(R.string.listening_to, new Object[] { ColorUtils
										.getAppName(this, this.defaultColor) });
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", label);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Only the item is stored here; showing the progress dialog runs onPrepareDialog,
			// which starts the fetch for pendingTrackInfoItem.
			case 6: {
				if (this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(type);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						this.pendingTrackInfoItem = infoItem;
						showDialog(TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			// Group 11 downloads with autoplay and group 12 without; both skip live streams and
			// non-downloadable items. They use the bound cache service when present, otherwise a
			// DOWNLOAD intent to AudioCacheService.
			case 11: {
				if (this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(type);
					if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(downloadItem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
									downloadItem.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(type);
					if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(downloadItem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
									downloadItem.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: {
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					AudioItem cancelItem = this.playlist.getItem(type);
					if (cancelItem != null) {
						this.audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}
			case 14:
				playTrack(type);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(type);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16: {
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(type))) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(type))) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Group 18 zeroes the stored progress for the track in the cache. If the track is
			// current in the service, the service is also reset, and the list is redrawn when
			// either change happened.
			case 18: {
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean isCurrent = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
							&& (this.playlist.isCurrentIndex(type));

					if (isCurrent) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.reset();
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(type),
									0);
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(type), 0);
					}

					if ((isCurrent) || (this.audioCacheService != null)) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: {
				if (this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(type);
					if (deleteItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
									deleteItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group reports the item as processed, even when its enable flag or a
			// null check skipped the action.
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 50 is handled here. If the user granted write-settings access and both pending
		// fields are set, the flow continues with the storage step; a refusal clears them. Every
		// result still reaches super.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if ((this.pendingPermissionType != -1)
						&& (this.pendingPermissionTrack != -1))
					handleRingtonePermission(this.pendingPermissionType,
							this.pendingPermissionTrack);
			} else {
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// grantResults[0] == 0 is PERMISSION_GRANTED. The pending fields are cleared afterwards
		// for every request code, including codes passed on to super.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case REQUEST_ALARM_PERMISSION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, and restores dialog and progress
	 * state. It then either requests the playlist from the manager or builds it on the spot;
	 * colours and display rotation are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio191014_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControls.setInflatedId(-1);
			View content = musicControls.inflate();
			if (content == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// Fixed size tells the RecyclerView that its own size does not depend on the adapter
		// contents.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultColor == -1) {
			this.defaultColor = ColorUtils.getAccentColor(this);
		}

		boolean restoredLastBadUrl = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
			// True when a track-info fetch was pending or its dialog was showing; that forces a
			// max age of 0 on the load below.
			restoredLastBadUrl = (this.pendingTrackInfoItem != null) || (this.showingTrackInfo);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Auto-play is off for this screen; the flag starts false on every create.
		this.autoStartPending = false;
		// While the manager is already loading or expanding, no new request is sent; the playlist
		// arrives later through PlaylistManagerReceiver.
		if (!Radio191014_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio191014_track_types, R.array.Radio191014_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A normal start loads with a max age of 86400000; a restore with the info dialog
				// showing or pending passes 0 instead.
				loadPlaylist((!this.showingTrackInfo) && (!restoredLastBadUrl) ? 86400000L
						: 0L);
			} else {
				// Non-expandable tracks are built straight from the four resource arrays and shown
				// at once, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191014/radio_playlist_682037_622020_191014";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio191014_track_files,
						R.array.Radio191014_track_titles,
						R.array.Radio191014_track_descriptions,
						R.array.Radio191014_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is recomputed, and progress shows when the
			// manager is expanding. After a restore, the saved flags are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio191014_track_types, R.array.Radio191014_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio191014_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar colour until onToolbarSwatchReady supplies real colours.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. Closing it clears showingTrackInfo. The progress
	 * dialog's cancel aborts the running fetch and removes the dialog so the next show builds it
	 * afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_TRACK_INFORMATION:
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setView(this.trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Radio191014.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Radio191014.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Radio191014.this.trackInfoTask != null) {
						Radio191014.this.trackInfoTask.cancel(true);
						Radio191014.this.trackInfoTask = null;
						Radio191014.this.pendingTrackInfoItem = null;
						Radio191014.this.removeDialog(Radio191014.TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFORMATION) {
			// Fills the dialog only while showingTrackInfo is set. An empty title shows the
			// no-title text.
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(
						R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0))
						titleText.setText(this.trackInfoTitle);
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, shoutcast and description follow one pattern: an empty
				// value hides its heading, divider and text; a non-empty value shows all three.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist == null)
						|| (this.trackInfoArtist.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum == null)
						|| (this.trackInfoAlbum.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackInfoYear == null)
						|| (this.trackInfoYear.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast == null)
						|| (this.trackInfoShoutcast.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription == null)
						|| (this.trackInfoDescription.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description text is laid out;
						// scrolling earlier would find no content height.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											Radio191014.this.trackInfoScrollY);
								}
							});
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS) {
			// Each time the progress dialog is shown, a fetch starts for the pending item. Live
			// streams get a Shoutcast lookup unless the URL equals lastBadUrl. Assets are read
			// through a file descriptor and other items through FileInfoTask. Without an item, an
			// error task is posted.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						this.pendingTrackInfoItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
								new TrackDownloadListener(this, item));
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoListener infoListener =
							new TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						this.trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset name; for
							// example folder "music" and URI "a.mp3" open "music/a.mp3".
							if ((folder != null) && (!"".equals(folder))) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioex) {
							ioex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null)
								this.handler.post(new ShowTrackInfoTask(this, item));
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(infoListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null)
				this.handler.post(new TrackInfoErrorTask(this));
		}
	}

	private boolean isNewBadUrl(String url)
	{
		// A null URL is never new; a null lastBadUrl makes every non-null URL new.
		return (url != null) && (!url.equals(this.lastBadUrl));
	}

	/**
	 * Clears the pending fetch, so a recreated activity does not restart it.
	 */
	void clearTrackInfo()
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
	 */
	void hideTrackInfoPanels()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(SHOW_TRACK_INFORMATION);
	}

	/**
	 * Clears the pending fetch at once, then does the UI work on the main thread. It closes the
	 * progress dialog, fills the info fields from the item and result, resets the scroll and shows
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler == null) {
			return;
		}

		this.handler.post(new Runnable()
		{
			@Override
			public final void run() {
				Radio191014.this.removeDialog(Radio191014.TRACK_INFO_PROGRESS);
				String newLine = System.getProperty("line.separator");
				// Checked by reference against the value LoadResult.empty() returns; that value
				// skips the shoutcast summary and leaves it as "".
				if ((result != null) && (result != LoadResult.empty())) {
					// A song title from the stream goes below the item title after a blank line;
					// for example "Station" and "Tune" become "Station", an empty line, then
					// "Tune".
					if ((result.getSongTitle().length() > 0)) {
						Radio191014.this.trackInfoTitle = (item.title + newLine + newLine + result
								.getSongTitle());
					} else {
						Radio191014.this.trackInfoTitle = item.title;
					}

					// Builds five lines joined with the platform line separator. They are online
					// or offline status (any nonzero online value counts as online), current and
					// unique listeners, peak, maximum and bitrate.
					Radio191014.this.trackInfoShoutcast = ((result.online != 0 ?
							Radio191014.this.getString(R.string.metadata_status_online) :
								Radio191014.this.getString(R.string.metadata_status_offline))
							+ newLine
							+ Radio191014.this.getString(R.string.metadata_current_listeners, new Object[] {
									Integer.valueOf(result.currentListeners),
									Integer.valueOf(result.uniqueListeners) })
							+ newLine
							+ Radio191014.this.getString(R.string.metadata_peak_listeners,
									new Object[] { Integer.valueOf(result.peakListeners) })
							+ newLine + Radio191014.this.getString(R.string.metadata_max_listeners,
							new Object[] { Integer
									.valueOf(result.maxListeners) })
							+ newLine
							+ Radio191014.this.getString(R.string.metadata_bitrate,
									new Object[] { Integer.valueOf(result.bitrate) }));
				} else {
					Radio191014.this.trackInfoTitle = item.title;
					Radio191014.this.trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked here, so those sections are hidden; the
				// description comes from the item.
				Radio191014.this.trackInfoArtist = "";
				Radio191014.this.trackInfoAlbum = "";
				Radio191014.this.trackInfoYear = "";
				Radio191014.this.trackInfoDescription = item.description;
				Radio191014.this.trackInfoScrollY = 0;
				// The fields are set before showDialog because onPrepareDialog reads them while
				// showing.
				Radio191014.this.showingTrackInfo = true;
				Radio191014.this.showDialog(SHOW_TRACK_INFORMATION);
				Radio191014.this.isNewBadUrl(item.uri);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Pins the share item as an action (2 is SHOW_AS_ACTION_ALWAYS) or removes it. Refresh is kept
	 * only when needRefreshAction is set, and a deferred progress request is replayed now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				showRefreshAction();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that return false here are handed on to super as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		int id = item.getItemId();
		switch (id) {
		case R.id.share: {
			// The share text is the service's now-playing text (unless it is the no_track
			// placeholder) plus the URL when the item shows it. Without a service track it is the
			// label of the playlist's current item. If both are empty, it is the app name.
			String textToShare = "";

			if ((this.audioService != null) && (this.audioService.hasTrack())) {
				String songTitle = this.audioService.getNowPlayingText();
				if ((songTitle != null) && (songTitle.length() > 0)
						&& (!songTitle.equals(getString(R.string.no_track))))
					textToShare = getString(R.string.listening_to, new Object[] { songTitle });
				AudioItem currentItem = this.audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.showsUrl())) {
					if (textToShare.length() > 0) {
						textToShare = textToShare + " ";
					}
					textToShare = textToShare + currentItem.uri;
				}
			} else if ((this.playlist != null)
					&& (this.playlist.getCurrentIndex() != -1)) {
				textToShare = buildTrackLabel(this.playlist.getCurrentItem());
			}

			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to, new Object[] { ColorUtils
						.getAppName(this, this.defaultColor) });
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", textToShare);
			startActivity(intent);
			result = true;
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		// Saves the scroll row first so the list returns to it when the expanded playlist is
		// shown.
		case R.id.refresh:
			savePreferences();
			loadPlaylistFromResources();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			result = true;
			break;
		// Shuffle items return false, so super.onOptionsItemSelected also sees them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		// Shows the no-current-track toast whatever the playback state.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			result = true;
			break;
		default:
			result = false;
			break;
		}

		return (result) || (super.onOptionsItemSelected(item));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the audio service with the START action, player type 3 and flag 1 (BIND_AUTO_CREATE),
	 * and binds the cache service. Each receiver is registered once, since onStop clears the
	 * fields. syncPlaybackUi does nothing until audioService is set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Read on every start, so a play-mode preference changed elsewhere applies when the user
		// returns.
		this.playerType = PodcastPreferences.getPlayMode(this);
		if ((!this.serviceBound) && (!this.bindRequested)) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(intent, this.serviceConnection, 1);
		}
		if (!this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll row and playlist state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		this.retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if ((this.playlistExpandable) && (!Radio191014_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		// Unbinding and unregistering here pair with onStart. The title and seek bar caches are
		// dropped so the next start looks them up again, and the refresh progress is collapsed.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops work that outlives the UI: the info fetch is cancelled and blinking stopped before the
	 * service reference is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		if (this.blinkTask != null) {
			this.blinkTask.stop();
		}
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: an EXPANDED status reruns the expansion, a SAVED status
		// reloads the file with a max age of 86400000, and other statuses leave the list as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191014_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistFromResources();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys match those read in onCreate. The scroll of the info dialog is read from the
		// live ScrollView only while it is showing; otherwise trackInfoScrollY is not written.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View content = this.trackInfoView.findViewById(R.id.scrollview);
			if (content != null) {
				this.trackInfoScrollY = content.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reconciles the cache records with the playlist on a background thread by reading the
	 * activity's fields. It returns true when any record changed, and onPostExecute then redraws
	 * the list. Cancellation is checked before each track.
	 */
	final class RefreshCacheTask extends
			AsyncTask<Object, Object, Boolean> {

		Radio191014 activity;

		@Override
		protected final Boolean doInBackground(Object[] objectArray) {
			boolean result;
			CacheItem.CacheState state;

			if ((this.activity.playlist != null)
					&& (this.activity.audioCacheService != null)) {
				// keepDownloads decides whether downloaded entries stay marked; autoDownloadQueued
				// decides whether queued entries are downloaded now.
				boolean keepDownloads = CachePreferences.isCacheEnabled();
				boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentItem;
				if (this.activity.audioService != null) {
					boolean matchesService = this.activity.playlist
							.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty();
					// since matchesService is false, the current-item status updates below are
					// skipped as well.
					currentItem = matchesService ? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int songCount = this.activity.playlist.size();
					result = false;
					for (int i = 0; (i < songCount) && (!isCancelled()); i++) {
						AudioItem songItem = this.activity.playlist.getItem(i);
						if (songItem != null) {
							String url = songItem.uri;
							boolean isCurrentItem = songItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(url)) {
								CacheItem item = this.activity.audioCacheService
										.getItem(url);
								if (item.downloaded) {
									// A downloaded entry loses its mark when caching is off or its
									// file is gone. Example: track 2 marked downloaded but its
									// file deleted gets setDownloaded false, and the result
									// becomes true.
									boolean removeItem = (!keepDownloads)
											|| (!this.activity.cachedFileExists(url));
									if (removeItem) {
										this.activity.audioCacheService.setDownloaded(
												url, false);
										result = true;
									}
								}
								state = item.state;
								// Queued items are only ever downloaded, never reset. PLAYING or
								// STREAMING marks left on tracks that are not current in the
								// service become STOPPED.
								if ((autoDownloadQueued) && (state == CacheItem.CacheState.QUEUED)) {
									if ((songItem.isDownloadable()) && (!songItem.type.isLiveStream())) {
										this.activity.audioCacheService.download(songItem.uri,
												false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& ((!matchesService) || (!isCurrentItem))) {
									this.activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED to match the
							// service; a stopped service leaves its record as it is.
							if ((matchesService) && (isCurrentItem)) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are reconciled; playback
					// statuses stay untouched.
					int songCount = this.activity.playlist.size();
					result = false;
					for (int i = 0; (i < songCount) && (!isCancelled()); i++) {
						AudioItem songItem = this.activity.playlist.getItem(i);
						if (songItem != null) {
							String url = songItem.uri;
							if (this.activity.audioCacheService.hasItem(url)) {
								CacheItem item = this.activity.audioCacheService
										.getItem(url);
								if (item.downloaded) {
									boolean removeItem = (!keepDownloads)
											|| (!this.activity.cachedFileExists(url));
									if (removeItem) {
										this.activity.audioCacheService.setDownloaded(
												url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else {
				result = false;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Boolean needsRefresh) {
			// The list is redrawn only for an uncancelled run that changed something and only
			// while the list view exists.
			if ((!isCancelled()) && (needsRefresh)
					&& (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Turns service broadcasts into UI updates, and ignores all of them unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws
					// for null or unknown names.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the seek bar, time and buttons and stops blinking with the
					// time left visible. It clears the title unless the title already shows
					// no_track.
					case Stopped:
						if (Radio191014.this.seekBar == null) {
							Radio191014.this.seekBar = ((SeekBar) Radio191014.this
									.findViewById(R.id.seekbar));
						}
						if (Radio191014.this.seekBar != null) {
							Radio191014.this.seekBar.setProgress(0);
						}
						Radio191014.this.setCurrentTimeText("0:00");
						Radio191014.this.updatePlayButtons(false);
						if (Radio191014.this.blinkTask != null) {
							if (Radio191014.this.currentTimeView != null) {
								Radio191014.this.blinkTask.stop();
								Radio191014.this.currentTimeView
										.setVisibility(View.VISIBLE);
							}
						}

						if ((Radio191014.this.statusText != null)
								&& (!Radio191014.this.statusText
										.equals(Radio191014.this
												.getString(R.string.no_track)))) {
							Radio191014.this.setTrackTitleText("");
						}

						break;
					// Preparing shows the new title and the pause button before audio starts and
					// zeroes the position.
					case Preparing:
						if (Radio191014.this.audioService != null) {
							Radio191014.this.setTrackTitleText(Radio191014.this.audioService.getNowPlayingText());
						}
						Radio191014.this.updatePlayButtons(true);
						if (Radio191014.this.blinkTask != null) {
							if (Radio191014.this.currentTimeView != null) {
								Radio191014.this.blinkTask.stop();
								Radio191014.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (Radio191014.this.seekBar != null) {
							Radio191014.this.seekBar.setProgress(0);
						}
						Radio191014.this.setCurrentTimeText("0:00");

						break;
					// Playing goes through syncPlaybackUi, which restarts the one-second position
					// polling.
					case Playing:
						Radio191014.this.syncPlaybackUi();
						Radio191014.this.updatePlayButtons(true);
						if (Radio191014.this.blinkTask != null) {
							if (Radio191014.this.currentTimeView != null) {
								Radio191014.this.blinkTask.stop();
								Radio191014.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						Radio191014.this.updatePlayButtons(false);
						if (Radio191014.this.blinkTask != null)
							Radio191014.this.blinkTask.start();
						break;
					default:
						break;
					}

					// After any state change the list is redrawn so the rows show the new playback
					// state.
					RecyclerView.Adapter adapter = Radio191014.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (Radio191014.this.seekBar != null) {
						// Position defaults to 0 when the extra is missing; without a seek bar
						// only the time text changes.
						int position = intent.getIntExtra(
								"com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);

						Radio191014.this.seekBar.setProgress(position);
						Radio191014.this.setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);

						Radio191014.this.setCurrentTimeText(TimeFormatter
								.format(position));
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. A non-empty update that arrives while the
					// service is stopped blanks the title unless it already reads no_track.
					// Example: stopped with the title "Song" and an update "Next" sets "".
					if ((text == null) || (text.length() == 0)) {
						text = Radio191014.this.getString(R.string.no_track);
					} else if ((Radio191014.this.audioService != null)
							&& (Radio191014.this.audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (Radio191014.this.statusText != null)
							&& (!Radio191014.this.statusText
									.equals(Radio191014.this.getString(R.string.no_track)))) {
						text = "";
					}

					Radio191014.this.setTrackTitleText(text);
				} else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
					// A service error replaces the title with its message; a missing message
					// leaves the title unchanged.
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						Radio191014.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by this
	 * activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			boolean playlistWasActive;
			if ("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Computed before the playlist field is replaced, because it compares the service
				// with the old playlist. It is true when the service has no playlist or holds the
				// old one.
				playlistWasActive = (Radio191014.this.audioService != null)
						&& ((Radio191014.this.audioService.getPlaylist() == null)
								|| (Radio191014.this.audioService.getPlaylist().isSamePlaylist(Radio191014.this.playlist)));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio191014.this.getPlaylistMode();

				// The manager hands the result over through its static slot, not through the
				// broadcast extras.
				loadedPlaylist = Radio191014_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					// The loaded playlist gets repeat OFF and the current shuffle mode. It is
					// synced with the service, shown and saved back. If the service was on the old
					// playlist, it gets this one too, and a paused service starts the blinking
					// again.
					Radio191014.this.playlist = loadedPlaylist;
					Radio191014.this.playlist.repeatMode = repeatMode;
					Radio191014.this.playlist.shuffleMode = shuffleMode;
					Radio191014.this.syncServicePlaylist(Radio191014.this.playlist);
					Radio191014.this.refreshList();
					Radio191014.this.savePlaylist();

					if (playlistWasActive) {
						Radio191014.this.audioService.setPlaylist(Radio191014.this.playlist);
						Radio191014.this.audioService.playerType = 3;
					}
					Radio191014.this.syncPlaybackUi();
					if ((Radio191014.this.audioService != null)
							&& (Radio191014.this.isPlayingThisPlaylist())
							&& (Radio191014.this.audioService.getState() == AudioService.PlaybackState.Paused)
							&& (Radio191014.this.blinkTask != null))
						Radio191014.this.blinkTask.start();
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or unusable saved file falls back to expanding the playlist from
				// resources.
				Radio191014.this.loadPlaylistFromResources();
			} else if ("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as the loaded case except that nothing is saved here, because the EXPAND
				// request asked the manager to save. The refresh progress is hidden even when no
				// playlist arrived.
				playlistWasActive = (Radio191014.this.audioService != null)
						&& ((Radio191014.this.audioService.getPlaylist() == null)
								|| (Radio191014.this.audioService.getPlaylist().isSamePlaylist(Radio191014.this.playlist)));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio191014.this.getPlaylistMode();

				loadedPlaylist = Radio191014_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					Radio191014.this.playlist = loadedPlaylist;
					Radio191014.this.playlist.repeatMode = repeatMode;
					Radio191014.this.playlist.shuffleMode = shuffleMode;
					Radio191014.this.syncServicePlaylist(Radio191014.this.playlist);
					Radio191014.this.refreshList();

					if (playlistWasActive) {
						Radio191014.this.audioService.setPlaylist(Radio191014.this.playlist);
						Radio191014.this.audioService.playerType = 3;
					}
				}
				Radio191014.this.hideRefreshAction();
			}
			else if ("com.mivorio.dev622020.app682037.Radio191014.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
				// changes the UI, by hiding the refresh progress.
				String result = intent
						.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(result);
					switch (errorStatus) {
					case ERROR_EXPANDING:
						Radio191014.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191014_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names are read from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sLinkHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 means no toolbar colour, and the controls keep their background. The icons and texts are
	 * re-tinted either way; a textColor of -1 makes applyThemeColors fall back to the theme
	 * swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout that onCreate's view lookups rely on.
		setContentView(R.layout.audio_main);
	}
}
