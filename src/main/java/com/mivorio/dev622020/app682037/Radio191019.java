/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to AudioService, which it also binds to read state. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Radio191019_PlaylistManager
 * service, which reports back through broadcasts that PlaylistManagerReceiver turns into a new
 * playlist. Services are bound and receivers registered in onStart and released in onStop, and
 * CacheSyncTask reconciles cache records once both services are connected. Track info flows from a
 * context-menu choice through progress dialog 3 into info dialog 2, and its fields survive
 * recreation through the saved-state bundle. Ringtone, notification and alarm requests carry
 * pendingType and pendingIndex across the write-settings screen and the storage permission prompt.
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

public class Radio191019 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Background color from the toolbar swatch, painted onto the bottom control bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils and the share fallback uses it
	 * when asking for the app name.
	 */
	int accentColor = -1;
	private boolean needRefreshAction;
	/**
	 * A pending sound request: -1 in both means none. Type 1, 2 or 3 selects ringtone,
	 * notification or alarm and is also used as the permission request code; index is the playlist
	 * position.
	 */
	private int pendingType = -1, pendingIndex = -1;
	/**
	 * Set when showRefreshing runs before the refresh menu item exists, so onCreateOptionsMenu can
	 * expand it once the menu is built; it is also saved and restored across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The list shown on screen; once the service connects it may be replaced by the service's own
	 * instance of the same playlist, so both share one current index.
	 */
	private Playlist playlist;
	private PlaybackTimer playlistHolder;
	/**
	 * Overwritten in onStart from the stored play mode preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int textColor = 0xdfffffff, toolbarTextColor = 0xdfffffff;
	/**
	 * serviceBindRequested stops a second bindService call while the first connection is still
	 * pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, cacheBound, serviceBindRequested = false;
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	/**
	 * autoplayPending is forced false in onCreate; when true, refreshTrackList or
	 * onServiceConnected starts track 0 and clears it. retainingInstance is true between
	 * onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean showShareAction = true, playlistExpandable, autoplayPending, retainingInstance;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one helper for the parent-reachability
	 * check.
	 */
	private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();
	/**
	 * True while info dialog 2 is meant to be visible; saved and restored so the dialog data
	 * survives recreation, and cleared when the dialog is dismissed or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being loaded behind progress dialog 3; it is saved as a parcel so a
	 * restart knows a load was in progress.
	 */
	AudioItem pendingTrack;
	Cancelable pendingTrackTask;
	/**
	 * Compared against a live stream's URI before a metadata fetch; volatile because it is read
	 * and written as a field that other threads may touch.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView trackTitleView, timeCurrentView;
	private ImageButton playButton, pauseButton, stopButton;
	private boolean blinkOn;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The last text given to the track title; saved with the state and compared against the
	 * no_track string when playback stops.
	 */
	private String statusText;
	private Toast toast;
	/**
	 * -1 until onCreate reads the current display rotation.
	 */
	private int displayRotation = -1;
	
	private View trackInfoView;
	/**
	 * Text for info dialog 2, filled by showTrackInfo and copied into the views by
	 * onPrepareDialog; all are saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description; reset to 0 for new info and captured from the
	 * live scroll view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Radio191019.CacheSyncTask cacheSyncTask;

	/**
	 * Called by the adapter with the tapped row; a negative position is ignored, any other is
	 * passed to playTrack.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a device with telephony, the same check setRingtone
			// repeats.
			if (ringtoneAllowed && isCellularAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text for one item. With title "Song", artist "Band" and year "1999" it
	 * gives "Song (Band, 1999)"; with no artist, album or year it is just "Song". If the item
	 * shows its URL, a space and the URI are appended. A missing title falls back to the URI, then
	 * to an empty string, and the result is always passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Details are joined with ", " in the order artist, album, year, and only the
					// fields that are present appear, so no leading or trailing comma is produced.
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of a sound request, after write-settings is allowed. Stores the request, then,
	 * if storage writing is not yet granted, either shows a rationale dialog or asks at once; the
	 * answer arrives in onRequestPermissionsResult. If the permission is already held, the sound
	 * is set here and the pending request is cleared.
	 */
	private void requestRingtonePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String message = null;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the pending type (1 to 3), which is how
								// onRequestPermissionsResult knows which RingtoneManager type to
								// apply.
								ActivityCompat.requestPermissions(Radio191019.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Declining or dismissing the rationale drops the request so a
								// later permission result cannot act on stale values.
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps the menu type to the RingtoneManager constant; any other type sets nothing but
			// still clears the pending request.
			switch (type) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.LOAD", null, this, Radio191019_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191019_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Clears the pending request, so onCancel and onSaveInstanceState no longer see it.
	 */
	void clearTrackInfo() {
		pendingTrackTask = null;
		pendingTrack = null;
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
		removeDialog(2);
	}
	/**
	 * Called with a finished (or skipped) load. The pending request is cleared at once, and the
	 * dialog work is posted to the handler so it runs on the UI thread: progress dialog 3 is
	 * removed, the info fields are rebuilt, and dialog 2 is shown and filled by onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		pendingTrackTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Compares by reference with the shared empty result, so only a real fetch
					// result adds the status and listener block.
					if (info != null && info != LoadResult.empty()) {
						String eol = System.getProperty("line.separator");
						// With item title "Station" and song title "Tune" the title becomes
						// "Station", two line separators, then "Tune"; an empty song title leaves
						// just "Station".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder value = new StringBuilder();
						value.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						value.append(eol);
						value.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						value.append(eol);
						value.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						value.append(eol);
						value.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						value.append(eol);
						value.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = value.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared here so values from an earlier track do
					// not stay visible in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press and outside-touch dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, listener)
				.setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Shows pause only when asked and the service is playing this playlist, play otherwise, so
	 * controls for another playlist never show pause. Button views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean showThisPause = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showThisPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showThisPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml still null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}
	/**
	 * First step of a sound request when the app may not change system settings: opens the system
	 * write-settings screen for this package. Returning from it lands in onActivityResult with
	 * code 50, which continues through requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
	 * be a different object, then stores the mode name under PLAYLIST_MODE. A non-empty message is
	 * toasted; null or empty stays silent, as the menu path uses.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is stored before this method returns.
				editor.commit();
			}
			editor = null;
		}
		prefs = null;

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Same pattern as setPlaylistMode for repeat mode: the service gets it through its setter, the
	 * local playlist through its field, and the name is stored under REPEAT_MODE.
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
			editor = null;
		}
		prefs = null;

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Reuses one Toast, so quick repeated toggles replace the visible text instead of queueing
	 * several toasts.
	 */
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
	 * -1 means take the text color from the toolbar theme; any other value is used as given. The
	 * accent color is then derived from the theme swatch and the text color, and the text color
	 * tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, theme));
			}
		} else {
			this.textColor = toolbarTextColor;
		}
		this.toolbarTextColor = this.textColor;
		final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, theme), this.textColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Needs mounted external storage, a valid non-live track, and for the ringtone type a device
	 * with telephony; each failure shows a toast instead. On success SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type, and it reports back through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looks the time view up once and caches it; onStop does not clear this cache, unlike the
	 * title view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	/**
	 * Moves the playlist's current index, then reads the item through the adapter, so recyclerView
	 * must already hold one. Only with an item and a connected service is the playlist handed over
	 * and playback started with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		adapter = null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Clearing the cached title view makes syncPlaybackUi look it up again and write the
			// new now-playing text, because it only sets the title when this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// Binding with the play intent; when the connection arrives, onServiceConnected
				// runs syncPlaybackUi.
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
			serviceIntent = null;
		}
		item = null;
	}
	/**
	 * Records the text in statusText first so save/restore and the Stopped check see it even if
	 * the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}
	/**
	 * Lower-cases "Radio" and adds a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		name = name.toLowerCase();
		name = name + "_event";
		return name;
	}
	/**
	 * Rebuilds the playlist from resources through the manager. An expander with the path, shuffle
	 * and repeat settings becomes the manager's current playlist, and the EXPAND intent carries
	 * the track resource arrays; the manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED. The refresh spinner runs until that or an expansion error.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191019_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191019/radio_playlist_682037_622020_191019";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Unlike the non-expandable path in onCreate, no tracks are added here; the resource
		// arrays travel as intent extras instead.
		Radio191019_PlaylistManager.setCurrentPlaylist(expander.build());
		expander = null;

		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191019_track_files);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191019_track_titles);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191019_track_descriptions);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191019_track_types);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191019_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		intent = null;
		
		showRefreshing();
	}
	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. The list
	 * then scrolls to the row stored by savePosition, defaulting to 0.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Radio191019.this, Radio191019.this, Radio191019.this, playlist, R.layout.audio_list_row_radio191019));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
				prefs = null;
			}
			// A pending autoplay starts track 0 only if the service is stopped, or paused on some
			// other playlist; it is cleared either way so it fires at most once.
			if (autoplayPending && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				autoplayPending = false;
			}
		}
	}
	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
	 * a different playlist altogether, nothing changes. Otherwise the service's current index is
	 * kept if it still points at the playing item, else the item is searched by equality, then by
	 * URI. Example: index 5 no longer matches, indexOf finds it at 7, so 7 becomes current; if
	 * both searches return -1 the index stays as it was. The playback state is copied before the
	 * service takes the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed and a
	 * request is pending, it continues to the storage permission step; if not, the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestRingtonePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Button handler. Play sends the playlist's current index, or 0 without a playlist. Previous
	 * and next go through the service only when it is playing this playlist; otherwise they just
	 * move the local index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					serviceIntent = null;

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					serviceIntent = null;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					serviceIntent = null;
				}
				break;
			}
			case R.id.prev: {
				// isPlayingThisPlaylist already proves audioService is non-null here.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					serviceIntent = null;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					adapter = null;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					serviceIntent = null;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					adapter = null;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}
	/**
	 * The item id is the playlist position, so -1 goes straight to the superclass. Groups 1 to 3
	 * request sounds, checking write-settings first; 4 shares; 6 shows track info; 11 and 12
	 * download with or without autoplay; 13 cancels a download; 14 and 15 play; 16 and 17 pause or
	 * stop only the track now playing; 18 resets progress; 19 deletes a cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			result = true;
			String message;
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						// When the item or playlist is missing, the intent stays null and a toast
						// replaces the share chooser.
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								message = describeTrack(item2);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.type.isLiveStream();
							// Setting pendingTrack before showDialog matters: onPrepareDialog for
							// dialog 3 reads it to start the load.
							pendingTrack = item2;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								// With the cache service bound the download is asked for directly;
								// otherwise the same request goes as a DOWNLOAD intent that starts
								// the service.
								audioCacheService.download(item2.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
								serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
								startService(serviceIntent);
								serviceIntent = null;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						item2 = null;
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
								serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
								startService(serviceIntent);
								serviceIntent = null;
							}
						}
						item2 = null;
					}
					break;
				}
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
						item2 = null;
					}
					break;
				}
				case 14: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Acts only when this playlist is the service's and the chosen row is its
						// current track, so other rows cannot pause the player.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							serviceIntent = null;
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							serviceIntent = null;
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean refreshAdapter;
						// Resets the player only for the current track; the cached progress for
						// that URI is set to 0 whenever the cache service is bound, and the list
						// is redrawn only if something changed.
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							refreshAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							refreshAdapter = true;
						} else {
							refreshAdapter = false;
						}

						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							adapter = null;
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
								startService(serviceIntent);
								serviceIntent = null;
							}
						}
						item2 = null;
					}
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	/**
	 * Inflates the radio controls into the stub, wires the buttons, restores saved track-info
	 * state and then picks a playlist source: a load through the manager, a waiting state if the
	 * manager is already busy, or a playlist built directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio191019_activity_title);

		boolean trackInfoPending = false;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			inflated = null;
		}
		stub = null;
		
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

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored load or visible dialog means track info is being brought back, which
			// changes the load age below.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoplayPending = false;
		// When the manager is idle, an expandable playlist loads its saved copy with a one-day age
		// limit (86,400,000 ms = 24 × 60 × 60 × 1000), or 0 while restoring track info; a
		// non-expandable one is built here from the four resource arrays and shown at once.
		if (!Radio191019_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191019_track_types,
					R.array.Radio191019_track_files);
			if (playlistExpandable) {
				boolean isThisPlaylist = true;
				needRefreshAction = isThisPlaylist;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191019/radio_playlist_682037_622020_191019";
				expander = expander.addTracks(this, R.array.Radio191019_track_files,
						R.array.Radio191019_track_titles, R.array.Radio191019_track_descriptions, R.array.Radio191019_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				expander = null;
				refreshTrackList();
			}
		} else {
			// The manager is already working, so its broadcast will deliver the playlist; only a
			// fresh start recomputes the refresh flags, and the spinner is shown if it is
			// expanding.
			boolean isThisPlaylist;
			if (savedInstanceState == null) {
				isThisPlaylist = Playlist.isExpandable(this, R.array.Radio191019_track_types,
						R.array.Radio191019_track_files);
				needRefreshAction = isThisPlaylist;
				playlistExpandable = isThisPlaylist;
			}
			if (Radio191019_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		display = null;
		
		// -1 makes applyToolbarColor read the colors from the theme until onToolbarSwatchReady
		// supplies real ones.
		applyToolbarColor(-1);
	}
	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; OK or
	 * cancel clears showingTrackInfo so it is not restored. Dialog 3 is the loading spinner;
	 * cancelling it cancels the running task and removes the dialog so the next showDialog(3)
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}
	/**
	 * Forces the share item into the action bar when sharing is on and removes it otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and if showRefreshing was called
	 * before the menu existed, the spinner is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
			share = null;
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Cancels any info task still running and stops the pause blink after the superclass has torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrack = null;

		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		audioService = null;
	}
	/**
	 * Share builds its text from the service when it has a track (now-playing text unless it
	 * equals the no_track placeholder, plus the URI if the item shows it), else from the
	 * playlist's current item, and finally from the app name. Refresh saves the scroll position
	 * before reloading so refreshTrackList can restore it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
					currentItem = null;
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							message = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				result = true;
				
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					serviceIntent = null;
				}
				result = true;
				break;
			}
			case R.id.refresh: {
				savePosition();
				reloadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
		}

		// Items this method does not claim fall through to the superclass.
		return result || super.onOptionsItemSelected(item);
	}
	/**
	 * On connect, takes the service from the binder, updates the controls and starts the blink if
	 * this playlist is paused. An empty service playlist receives ours; one that is the same
	 * playlist replaces ours, so the activity, adapter and service share one object. Pending
	 * autoplay then starts track 0, and cache sync is tried.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio191019.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (Radio191019.this.playlist.isSamePlaylist(playlist)) {
						Radio191019.this.playlist = playlist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
						adapter = null;
					}
				}
				playlist = null;
				if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};
	/**
	 * The cache file name is set before refreshCache so the sync reads this screen's cache
	 * records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("Radio191019_cache.dat");
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistHolder = null;
		}
	};
	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// Runs only when both services are connected and no sync exists yet; cacheSyncTask is
		// reset only in onStop, so the sync runs at most once between onStart and onStop.
		if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();

		retainingInstance = false;
	}
	/**
	 * Case 2 copies the info fields into dialog 2; each empty section hides its heading, underline
	 * and text, and the description scroll is restored after layout through a post. Case 3 starts
	 * the load for pendingTrack: a metadata fetch for a live stream with a new URI, an empty
	 * result otherwise, an asset read for asset items, or a file read for other URIs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					textView = null;
					View headingView = null, underlineView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					underlineView = trackInfoView.findViewById(R.id.artist_line);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					headingView = trackInfoView.findViewById(R.id.album_heading);
					underlineView = trackInfoView.findViewById(R.id.album_line);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					headingView = trackInfoView.findViewById(R.id.year_heading);
					underlineView = trackInfoView.findViewById(R.id.year_line);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					headingView = trackInfoView.findViewById(R.id.description_heading);
					underlineView = trackInfoView.findViewById(R.id.description_line);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (underlineView != null) {
							underlineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = null;
					underlineView = null;
					textView = null;
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {	// Live stream
						if (isNewBadHtml(item.uri)) {
							pendingTrack = item;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191019TrackLoadListener(this, item));
							pendingTrackTask = task;
							task.execute(new String[] { item.uri });
							task = null;
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						pendingTrack = item;
						TrackInfoListener listener = new Radio191019TrackInfoListener(this, item);
						if (item.isAsset()) {		// Asset
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTrackTask = task;
							try {
								String filepath = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// A playlist folder is prefixed to the asset path, so folder
								// "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
								// folder leaves the URI as is.
								if (assetFolder != null && !"".equals(assetFolder)) {
									filepath = assetFolder + "/" + filepath;
								}
								AssetFileDescriptor afd = getAssets().openFd(filepath);
								task.execute(new AssetFileDescriptor[] { afd });
								afd = null;
							} catch (IOException ioe) {
								ioe.printStackTrace();
								// The task never started, so the pending state is cleared here.
								// The item's title and description are shown from the handler,
								// after this prepare call returns.
								pendingTrackTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio191019TrackInfoRunnable(this, item));
								}
							}
						} else {			// URI
							FileInfoTask task = new FileInfoTask(listener);
							pendingTrackTask = task;
							task.execute(new String[] { item.uri });
							task = null;
						}
					}
				} else {
					// There is no track to load. The dialog is removed and a toast tells so on a
					// later handler pass rather than during its own prepare.
					if (handler != null) {
						handler.post(new Radio191019ToastRunnable(this));
					}
				}
				break;
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 are the pending sound types. A granted result sets the sound for
	 * pendingIndex; a denied or empty result does nothing. Every path clears the pending request
	 * afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						// Not allowed
					} else {
						setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						// Not allowed
					} else {
						setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						// Not allowed
					} else {
						setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	/**
	 * For an expandable playlist, refreshes ads and re-syncs with the manager: an expanded
	 * playlist is reloaded from resources, a saved one is loaded with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191019_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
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
	 * Marks that the instance is being kept over a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the
	 * earlier trackInfoScrollY is not written, and onCreate then reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Refreshes the play mode, then binds the player and cache services and registers the three
	 * receivers, each guarded so a repeated onStart does not bind or register twice. The START
	 * intent is used only for binding here.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			serviceIntent = null;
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
			filter = null;
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
			filter = null;
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
			filter = null;
		}
		syncPlaybackUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops cached views, so the next onStart
	 * sets everything up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio191019_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}
	/**
	 * A background of -1 leaves the bottom bar unchanged; the text color always goes to
	 * applyToolbarColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomToolbar != null) {
				bottomToolbar.setBackgroundColor(toolbarColor);
			}
			bottomToolbar = null;
		}

		applyToolbarColor(textColor);
	}
	@Override
	protected void onUserLeaveHint() {}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Before API 23 (M) apps need no runtime check to change system settings, so the result is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * Treats a missing TelephonyManager as available; only a phone type of NONE counts as no
	 * telephony.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191019_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * True only with a connected service whose playlist is the same playlist as this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	@Override
	protected boolean isParentReachable() {
		boolean reachable = navigationHelper.isReachable(this, "material");
		return reachable;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Expands the refresh action view; with no menu item yet, remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Updates the controls only while the service plays this playlist. The title is written only
	 * when the cached view is null, as after playTrack or onStop. A position of -1 shows "0:00",
	 * and while playing the one-second progress loop is started from the time view.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playbackPosition = audioService.getPosition();
				if (playbackPosition != -1) {
					setTimeText(TimeFormatter.format(playbackPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Every second while playing, copies the service position into the seek bar when present and
	 * into the time text; a position of -1 shows "0:00". It stops re-posting itself once the
	 * service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each run flips the time text between visible and invisible, so a paused position flashes.
	 * Callers that stop it set the view visible again, because stopping can leave it hidden.
	 */
	private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Shuffle mode precedence: the activity's playlist, then the service, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Stores the first fully visible row, or 0 when there is none (for example an empty list),
	 * plus the playlist's playback state name and current index, in this activity's private
	 * preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = RecyclerView.NO_POSITION;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The playlist object goes through the manager's static setter because the SAVE intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.action.SAVE", null, this, Radio191019_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191019_playlist.json");
		Radio191019_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		intent = null;
	}
	/**
	 * Reconciles cache records with the playlist off the UI thread. A downloaded flag is kept only
	 * when old-file deletion is enabled and the local file exists; otherwise it is cleared. With
	 * the player bound, queued tracks are downloaded if auto-download is on, stale PLAYING or
	 * STREAMING marks become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from
	 * the service. The return value says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191019 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modifiedItems = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteOldFiles = CachePreferences.isCacheEnabled();
				boolean downloadAutomatically = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentMetadata = null;
					if (playingThisPlaylist) {
						currentMetadata = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, tracks are compared with an empty
						// item, and the status block below is skipped anyway because
						// playingThisPlaylist is false.
						currentMetadata = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
						// Checked once per track, so cancelling from onStop ends the loop at the
						// next track.
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentMetadata);
							if (activity.audioCacheService.hasItem(uri)) {
								boolean doDelete = false;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (deleteOldFiles && activity.audioCacheService != null && uri != null
											&& uri.length() > 0) {
										final String path = activity.audioCacheService.getLocalPath(uri);
										doDelete = new File(path).exists();
									}
									if (!doDelete) {
										activity.audioCacheService.setDownloaded(uri, false);
										modifiedItems = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAutomatically && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else {
									// A track marked as playing or streaming that is not this
									// playlist's current track is reset to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
											&& (!playingThisPlaylist || !isCurrentTrack)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modifiedItems = true;
									}
								}
							}
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										modifiedItems = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										modifiedItems = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modifiedItems = true;
								}
							}
							track = null;
						}
					}
					currentMetadata = null;
				} else {
					// Without the player service only the downloaded flags are checked; playback
					// states are left alone.
					int playlistSize = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								boolean doDelete = false;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (deleteOldFiles && activity.audioCacheService != null && uri != null
											&& uri.length() > 0) {
										final String path = activity.audioCacheService.getLocalPath(uri);
										doDelete = new File(path).exists();
									}
									if (!doDelete) {
										activity.audioCacheService.setDownloaded(uri, false);
										modifiedItems = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return new Boolean(modifiedItems);
		}
		@Override
		protected final void onCancelled() {}
		@Override
		protected final void onPostExecute(Object result) {
			boolean modifiedItems = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if (modifiedItems && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					adapter = null;
				}
			}
		}
	}
	/**
	 * Ignores every broadcast unless the service is playing this playlist. The STATE extra must
	 * hold an exact PlaybackState name, since valueOf throws on any other value or null. Each
	 * state sets the title, buttons, seek bar, time and blink, and the list is then redrawn so
	 * rows show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null && timeCurrentView != null) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Playing: {
							syncPlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && timeCurrentView != null) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && timeCurrentView != null) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// When playback stops, a real title is cleared; the no_track
							// placeholder is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					adapter = null;
				} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String stationName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					if (stationName == null || stationName.length() == 0) {
						stationName = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))) {
							stationName = "";
						}
					}
					setTrackTitle(stationName);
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
	/**
	 * Receives the outcome broadcasts from SetRingtoneService; neither action changes any state
	 * here.
	 */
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
	 * Applies the manager's results. A loaded or expanded playlist replaces the local one with
	 * repeat forced to OFF and the current shuffle mode kept, is synced into the service and
	 * shown. A load also saves it again and restarts the blink if paused; a missing saved copy
	 * triggers an expansion from resources. An expansion or an ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// playlist that was on screen; a service with no playlist counts as playing this
				// one.
				final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the new playlist inherits the shuffle mode
				// of the one it replaces.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist imported = Radio191019_PlaylistManager.getCurrentPlaylist();
				if (imported != null) {
					playlist = imported;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					imported = null;
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// No save follows an expansion, because reloadPlaylist already asked the manager
				// to save after expanding.
				final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist imported = Radio191019_PlaylistManager.getCurrentPlaylist();
				if (imported != null) {
					playlist = imported;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					imported = null;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshing();
			} else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev622020.app682037.Radio191019.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshing();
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
