/*
 * An Android activity that lists a radio playlist in a RecyclerView, drives playback through a
 * bound AudioService and keeps an AudioCacheService's records in step with the player. onCreate
 * either asks Radio191020_PlaylistManager to load a saved playlist file (when the playlist is
 * expandable) or builds the playlist directly from resource arrays; the manager's broadcasts later
 * replace the playlist and hand it to the service. onStart binds both services and registers three
 * receivers, and onStop saves, cancels the sync task, unbinds and unregisters, so the two must
 * stay paired. Track info is fetched when progress dialog 3 is prepared; the task's listener ends
 * in showTrackInfo, which fills the trackInfo fields and opens dialog 2. Ringtone, notification
 * and alarm requests pass through a write-settings step and then a storage-permission step,
 * carrying the choice in pendingRequestType and pendingRequestSound.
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

/**
 * Listens for clicks on the player buttons, for track taps and for track context menus;
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor, so the
 * adapter calls back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio191020 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * -1 means the accent colour has not been resolved yet; onCreate asks ColorUtils for it only
	 * while the field still holds -1, and the share fallbacks pass it to ColorUtils.getAppName.
	 */
	int accentColor = -1;
	private static MivorioActivity.ActivityNavigationHelper themeHelper = new MivorioActivity.ActivityNavigationHelper();
	private static boolean enabledByDefault = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; it can be swapped for the service's own instance in
	 * onServiceConnected or for the manager's instance when a load or expansion broadcast arrives,
	 * so other code should not keep its own reference to it.
	 */
	private Playlist playlist;
	/**
	 * One Toast is created lazily by showToast and reused, so successive shuffle and repeat
	 * messages update a single toast instead of creating a new one each time.
	 */
	private Toast toast = null;

	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Sound kind waiting on a permission step (1 ringtone, 2 notification, 3 alarm, as mapped in
     * requestStorageForSound), or -1 when nothing is pending; the value also serves as the
     * permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track waiting to become a sound, or -1 when nothing is pending;
     * onRequestPermissionsResult and onActivityResult read it back.
     */
    private int pendingRequestSound = -1;
	/**
	 * Vertical scroll offset of the description in dialog 2; saved with the instance state and
	 * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields rendered by dialog 2; an empty or null value hides that section's heading,
	 * divider line and text. They are saved and restored under the TrackInfo* keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; onPrepareDialog(3) reads it to choose a loader, it is
	 * saved as "GettingTrackInfo", and every completion or cancel path sets it back to null.
	 */
	AudioItem pendingTrack;
	/**
	 * Background task currently fetching track info, kept so the progress dialog's cancel and
	 * onDestroy can cancel it.
	 */
	Cancelable trackInfoLoader;
	/**
	 * A live-stream uri equal to this value skips the Shoutcast fetch and shows the item with an
	 * empty result; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation once the refresh item is found.
     */
    private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; it is set true only when the playlist is
	 * expandable, and it survives recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it decides between
	 * loading through the manager and building in place, and gates the save in onStop and the
	 * reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or list refresh starts track 0 and then clears the
	 * flag; onCreate resets it to false each time.
	 */
	private boolean refreshOnStart;
	private boolean retainedForConfig;
	/**
	 * These flags gate both the context-menu entries added in onCreateTrackContextMenu and their
	 * handlers in onContextItemSelected, so turning one on needs no other change.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
	 * removed; the animation helpers check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Player service taken from the binder; it stays set across onStop and onStart and is cleared
	 * only in onDestroy, so code that uses it checks for null first.
	 */
	private AudioService audioService;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private TextView titleText;
	private TextView timeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private SeekBar seekBar;

	/**
	 * Recomputed by applyToolbarColors from the theme swatch or from a colour passed in; it tints
	 * the player buttons and the title and time texts.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarSwatchColor;
	/**
	 * serviceBound is true between onServiceConnected and onStop; serviceBinding marks a bind that
	 * is still pending, so onStart does not issue a second bindService while the first has not
	 * connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Cache service taken from its binder; cacheBound follows connect and disconnect, and
	 * cacheHelper is cleared on disconnect.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaybackTimer cacheHelper;
	/**
	 * True while dialog 2 is open; its OK button and its cancel clear it, and a saved true value
	 * makes onCreate pass a zero age limit to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * At most one CacheSyncTask runs at a time: refreshCache starts one only while this is null,
	 * and onStop cancels it and clears the field.
	 */
	private CacheSyncTask pendingTask;

    /**
     * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created when the activity is constructed, on the main thread, so Runnables that task
     * listeners post through it run on the UI thread where the dialogs can be changed.
     */
    private final Handler handler = new Handler();

	/**
	 * Last text given to setTrackTitle; it is kept even when the title view is missing and is
	 * saved as "StatusText" so onCreate can show it again.
	 */
	private String statusText;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio" .toLowerCase() + "_event";
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the menu, then shows share as a toolbar action with a share icon or removes it, and
	 * keeps refresh only when needRefresh is set; the final call goes to the superclass's
	 * three-argument helper with false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		// Capturing the item here lets later startRefreshAnimation calls expand it directly; an
		// animation requested before the menu existed is started now, which also clears
		// startProgressPending.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; anything left unhandled, including the shuffle items, which
	 * never set handled, falls through to the superclass in the return statement.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// The share text comes from the first source that yields something: the service's
				// title plus the item's url, then the playlist's current item, then the app name.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					// The no_track placeholder is skipped, so an idle player does not produce
					// "listening to" followed by that placeholder.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already wraps its result in listening_to, so this branch
					// yields a complete message.
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent to the service's own class through startService,
					// so the service handles it as a command even though a bound reference exists.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position and playback state are saved before the manager rebuilds the
				// list, so refreshPlaylistView can scroll back to the same row afterwards.
				savePlaybackState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Without a playlist the repeat items stay unhandled and go to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// This item only reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this activity's playlist before the play intent, with
					// the track index taken from the playlist's current index, or 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous is sent to it; otherwise only the
				// local playlist cursor moves and the rows are redrawn; with no playlist a toast
				// is shown instead.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button, using Playlist.advance with the MANUAL reason when
				// the service is not holding this playlist.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					repeatMode = playlist.repeatMode;
				}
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
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when themeHelper reports "material" as reachable for this
		// activity.
		if (themeHelper.isReachable(this, "material")) {
			return true;
		}

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191020_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Radio191020_activity_title);

        // The controls layout is inflated from the stub; setInflatedId(View.NO_ID) lets the
        // inflated layout keep the id from its own layout file.
        final ViewStub stubber = (ViewStub)findViewById(R.id.music_controls);
        if (stubber != null) {
            stubber.setLayoutResource(R.layout.radio_controls);
            stubber.setInflatedId(View.NO_ID);
            final View layout= stubber.inflate();
            if (layout == null) {
                stubber.setVisibility(View.GONE);
            }
        }

		// Buttons are looked up only when not already cached, and each one found gets this
		// activity as its click listener.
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

		// The layout is expected to contain the recycler; later code calls getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean reconnectToService;

		// reconnectToService is true when a track-info fetch was pending or dialog 2 was open; it
		// only shortens the load age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml  = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			reconnectToService = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored status text is shown at once instead of waiting for a service
				// broadcast.
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			reconnectToService = false;
		}

		refreshOnStart = false;
		// If the manager is not already loading or expanding this playlist, the source is chosen
		// now; otherwise its pending broadcast will deliver the playlist.
		if (!Radio191020_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191020_track_types, R.array.Radio191020_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The age limit passed to the manager is 0 when track info was involved, otherwise
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one day.
				final long timeLimit = (showingTrackInfo || reconnectToService) ? 0L : (60L*60L*24L * 1000L);
				loadPlaylist(timeLimit);
			} else {
				// A non-expandable playlist is built from the four resource arrays with the same
				// path and modes that expandPlaylist uses, then shown at once through
				// refreshPlaylistView.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.path = "Radio191020/radio_playlist_682037_622020_191020";
				Playlist.PlaylistExpander builder = b.addTracks(this, R.array.Radio191020_track_files,
						R.array.Radio191020_track_titles, R.array.Radio191020_track_descriptions,
						R.array.Radio191020_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager busy, a fresh start recomputes the expandable flag, while a
			// restored start keeps the saved flags; a running expansion shows the refresh
			// animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191020_track_types, R.array.Radio191020_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio191020_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control settings to 'STREAM_MUSIC'.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add content ad.
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad is attached to the contentAdLayout container found just above.
		AdManager.attach(this, adLayout);

		final WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = mgr.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

		// Passing -1 makes applyToolbarColors take its colours from the theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch(id) {
            case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is stored in a field so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK and on cancel means a later
                                // instance-state save records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
			    return dialog;
			}
		    case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a loader exists; it stops the task, drops the
                        // pending track and removes the dialog so the next showDialog(3) builds
                        // and prepares a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
			    return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText  = (TextView)trackInfoView .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText .setText(trackInfoTitle);
                        } else {
                            titleText .setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, shoutcast, description) hides
                    // its heading, line and text together when its value is null or empty, and
                    // shows all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading  != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine  != null) yearLine.setVisibility(View.GONE);
                        if (yearText  != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no content height to move
                            // through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
			case 3: {
				// The loader is chosen by track kind: live streams use the Shoutcast task, assets
				// open a file descriptor, and anything else uses the file task on the uri.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// A stream uri equal to lastBadHtml, or a null uri, skips the network
						// fetch and shows the item with an empty result.
						if (isDifferentFromLastBad(track.uri)) {
                            pendingTrack = track;
							ShoutcastInfoTask task  = new ShoutcastInfoTask(new Radio191020TrackLoadListener(this, track));
                            trackInfoLoader  = task;
							task.execute(new String[]{track.uri});
						} else {
                            showTrackInfo(track, LoadResult.empty());
						}
					} else if (track.isAsset()) {
                        pendingTrack  = track;

						AssetInfoTask task = new AssetInfoTask(new Radio191020TrackInfoListener(this, track));
                        trackInfoLoader = task;
						try {
							String path = track.uri;
							Playlist pl = playlist;
							// A non-empty playlist folder is prefixed to the asset path, so folder
							// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
							// uses the uri as it is.
							String folder = pl != null ? pl.folder : null;
							if (folder != null && !"" .equals(folder)) {
								path = folder  + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
                            trackInfoLoader = null;
							pendingTrack = null;
							if (handler != null) {
                                handler.post(new Radio191020TrackInfoRunnable(this, track));
							}
						}
					} else {
						pendingTrack = track;
						FileInfoTask task = new FileInfoTask(new Radio191020TrackInfoListener(this, track));
                        trackInfoLoader = task;
						task.execute(new String[]{track.uri});
					}
				} else {
					// With no pending track there is nothing to fetch: the progress dialog is removed
					// and a toast tells so.
					if (handler != null) {
                        handler.post(new Radio191020ToastRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Sets toolbarColor from the theme swatch when swatchColor is -1 and the toolbar_theme
	 * attribute resolves, otherwise uses swatchColor; the text colour starts as toolbarColor and
	 * is then replaced by the swatch's accent against it. The buttons and texts below are tinted
	 * with toolbarColor.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = com.mivorio.dev622020.app682037.ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarColor = com.mivorio.dev622020.app682037.ThemeUtils.getColor(
						com.mivorio.dev622020.app682037.ThemeUtils.getSwatch(this, toolbarTheme));
			}
		} else {
			this.toolbarColor = swatchColor;
		}
		this.toolbarTextColor = this.toolbarColor;
		int toolbarTextTheme = com.mivorio.dev622020.app682037.ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0) {
			this.toolbarTextColor = com.mivorio.dev622020.app682037.ThemeUtils.getAccentColor(
					com.mivorio.dev622020.app682037.ThemeUtils.getSwatch(this, toolbarTextTheme), toolbarColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
		img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
		TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.toolbarColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.toolbarColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
	}

	@Override
	protected void onToolbarSwatchReady(int generalColor, int windowColor) {
		if (generalColor != -1) {
			this.toolbarSwatchColor = generalColor;
	        final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
		}
		applyToolbarColors(windowColor);
	}

    /**
     * Records the sound kind and position, then asks the user to allow writing system settings; OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up to continue with the storage step.
     */
    private void requestWriteSettingsForSound(int sound, int position) {
        pendingRequestType = sound;
        pendingRequestSound = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // showConfirmDialog hands the same listener to both buttons, so the button id
                // decides between opening settings and dropping the pending request.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestSound = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound: without storage permission it shows a rationale dialog or
     * requests the permission directly, using the sound kind as request code; with permission
     * granted it sets the sound now and clears the pending request.
     */
    private void requestStorageForSound(int sound, int position) {
        pendingRequestType = sound;
        pendingRequestSound = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio191020.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestSound = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestSound = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The request code is the sound kind (1, 2 or 3), which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound);
            }
        } else {
            switch (sound) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestSound = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestSound = -1;
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the method returns true there; from
     * API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage step only if both halves of the pending request
                // survived; otherwise nothing happens.
                if (pendingRequestType != -1 && pendingRequestSound != -1) {
                    requestStorageForSound(pendingRequestType, pendingRequestSound);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String soundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has phone service; each
	 * failure shows its own toast, and success hands item, folder and type to SetRingtoneService.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index, such as -1 left by a cleared request, leaves item null and
				// leads to the error_could_not_get_selected_item toast.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String m = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, m, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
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
			String m = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, m, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty text is ignored, so callers may pass an optional message unchecked.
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
	 * Both buttons use positiveListener, which tells them apart by the button id it receives;
	 * dismissing by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener  cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.button_ok, positiveListener)
			.setNegativeButton(R.string.button_cancel, positiveListener)
            .setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter at that index and, when the
	 * service is known, hands it the playlist and sends a play intent for the index; it binds if
	 * not yet bound, otherwise it refreshes the UI now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
            // The local flag is false in every case, so auto-start on the service is turned off
            // before each play request.
            boolean playerStopped = false;
			if (audioService != null) {
                // always set new playlist on service in order to handle shuffle mode changes
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(playerStopped);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
				startService(intent);
    			// Clearing the cached title view makes updatePlaybackUi fetch the new track title,
    			// because it only sets the title while titleText is null.
    			titleText  = null;
				if (!serviceBound) {
					serviceBinding = true;
					// Binding with the play intent means onServiceConnected will update the UI
					// once the connection is made.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Clears the pending request, so a state save no longer stores it as pending.
	 */
	static void resetTrackInfo(Radio191020 activity) {
		activity.trackInfoLoader = null;
		activity.pendingTrack = null;
	}

	/**
	 * Dialog 2 fills its text from the trackInfo fields when it is shown; new text opens at the
	 * top.
	 */
	static void refreshTrackInfoText(Radio191020 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier track info, so showDialog builds it anew.
	 */
	static void clearPendingTrackInfo(Radio191020 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Clears the loader state immediately, then on the UI thread removes the progress dialog,
	 * fills the trackInfo fields from the item and the result, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(3);
                    // The result is compared by reference with LoadResult.empty(); a null result
                    // is treated the same way, giving the item title alone and an empty Shoutcast
                    // section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // The song title goes under the station title after a blank line; item
                        // title "Jazz FM" with song "Blue" gives "Jazz FM", separator, separator,
                        // "Blue".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // An online value of 0 is shown as offline; any other value is shown as
                        // online.
                        sb.append(result.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked, so only the title, Shoutcast and
                    // description sections can appear for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top rather than at a previous dialog's
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null url or one equal to lastBadHtml; for example, with lastBadHtml null
	 * and url "x" it returns true.
	 */
	private boolean isDifferentFromLastBad(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the first fully visible row as listIndex (0 when no row is fully visible), which
	 * refreshPlaylistView scrolls back to; with a playlist it also stores the playback state name
	 * and current index. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)  {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
	 * True when the service holds the same playlist, whether or not it is currently playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the UI, resumes the blink if paused on this
        // playlist, then reconciles playlists: an empty service receives ours, and a service
        // holding the same list replaces ours so its index and state are kept. Finally it starts a
        // cache sync.
        @Override
        public void  onServiceConnected (ComponentName className, IBinder service) {
            // The reference may come back null; serviceBound is still set, and the code below
            // checks audioService before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
			updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// The service is given this playlist but with auto-start off, so connecting does
				// not start playback.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Adopting the service's instance keeps its current index and state, and
						// the adapter is pointed at the same object so the rows reflect them.
						playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				if (refreshOnStart) {
	                playTrack(0);
	                refreshOnStart = false;
	            }
			}
			// Called from both connections; only the second one to arrive finds both services and
			// starts the sync.
			refreshCache();
        }

	    @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void  onServiceConnected (ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
			// The cache file name is set before the first sync so the cache service reads this
			// activity's records.
			cacheService.setCacheFile("Radio191020_cache.dat");
			refreshCache();
        }

	    @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
			cacheHelper = null;
		}
    };

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// The task reads activity fields from a worker thread; pendingTask stays set after the
		// task finishes until onStop clears it.
		if (audioService != null && cacheService != null && pendingTask == null) {
			pendingTask = new CacheSyncTask();
			pendingTask.activity = this;
			pendingTask.execute();
		}
	}

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, and is false only for
        // PHONE_TYPE_NONE.
        boolean hasPhoneService = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Walks the playlist on a worker thread and reconciles each cache record: it clears the
     * downloaded flag when caching is off or the file is gone, restarts queued downloads when
     * auto-download is on, marks stale PLAYING or STREAMING records STOPPED and writes the current
     * track's live status. It returns whether anything changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
		Radio191020 activity;

	    @Override
	    protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final AudioCacheService cacheService = activity.cacheService;
			if (activity.playlist != null && cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean service = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing a different playlist, AudioItem.empty() stands
					// in as the current item for the isSameAs comparisons.
					AudioItem currentItem = service ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends the walk
					// early.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasItem(path)) {
								CacheItem ci = cacheService.getItem(path);
								// For example, a record marked downloaded whose file is missing,
								// or any downloaded record while caching is disabled, is reset to
								// not downloaded.
								if (ci.downloaded && !(cacheEnabled && isCachedFileAvailable(activity, path))) {
									cacheService.setDownloaded(path, false);
									changed = true;
								}
								CacheItem.CacheState ciStatus = ci.state;
								if (queueEnabled && ciStatus == CacheItem.CacheState.QUEUED) {
									// Queued records are restarted only for downloadable items
									// that are not live streams.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((ciStatus == CacheItem.CacheState.PLAYING
										|| ciStatus == CacheItem.CacheState.STREAMING)
										&& (!service || !isCurrent)) {
                                    cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status is written on every pass, so a playing or
							// paused current track marks the result changed and causes a redraw.
							if (service && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()){
									cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (cacheService.hasItem(path)) {
								CacheItem ci = cacheService.getItem(path);
								if (ci.downloaded && !(cacheEnabled && isCachedFileAvailable(activity, path))) {
									cacheService.setDownloaded(path, false);
									changed = true;
								}
							}
						}
					}
				}
			}
	        return new Boolean(changed);
	    }

	    @Override
	    protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
	        // No redraw happens when the task was cancelled or nothing changed.
	        if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
	    }

	    @Override
	    protected final void onCancelled() {
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown, so exactly one of the two is visible when both are
     * found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingTitle = (playing) && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTitle) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingTitle) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the time.
     */
    private boolean timeVisible = false;

    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run alternates the time text between visible and invisible; blinkerStopCheck
            // and onStop end the cycle and leave the text visible.
            if (timeText != null) {
                if (timeVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service position (-1 shows "0:00") and reposts itself
     * every 1000 ms only while the service is playing, so the loop ends by itself after a pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar posts the next run when it exists; otherwise the time text
                        // does.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void blinkerStopCheck() {
        // Stops blinking and forces the time visible, since the blinker could stop on an invisible
        // tick.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the service holds this playlist: shows the title (when titleText was
     * cleared), the current position and the play or pause button, and starts the progress loop
     * while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
			final boolean playing = audioService.hasTrack();
            if (playing) {
                if (titleText == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                // A position of -1 is shown as "0:00"; any other value goes through TimeFormatter.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            final boolean playingTitle = audioService.isPlaying();
            updatePlayPauseButtons(playingTitle);
        }
    }

    private void setTimeText(String timeString) {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(timeString);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced, so it compares the service with the
            	// old playlist; a service with no playlist also counts.
            	boolean isPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
  				// Repeat is reset to OFF for the new playlist, while shuffle keeps the mode read
  				// from the playlist that is about to be replaced.
  				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode playlistMode = getPlaylistMode();
            	Playlist loaded = Radio191020_PlaylistManager.getCurrentPlaylist();
            	if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist moves the service's current index and state onto the new
                    // playlist before the list is redrawn.
                    syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A service paused on this playlist resumes the blinking time after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean isPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode playlistMode = getPlaylistMode();
            	Playlist expanded = Radio191020_PlaylistManager.getCurrentPlaylist();
            	if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
					refreshPlaylistView();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}
				// The animation stops after any EXPANDED broadcast, even if the manager had no
				// playlist to give.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String errorType = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (errorType != null) {
					// valueOf needs the exact name of a PlaylistStatus constant in the STATUS
					// extra.
					final PlaylistStatus status = PlaylistStatus.valueOf(errorType);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of an AudioService.PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                final String title = audioService.getTrackTitle();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            blinkerStopCheck();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            blinkerStopCheck();
                            // On stop the title is blanked unless it is null or the no_track
                            // placeholder, which stays visible.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // keep last status text
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            blinkerStopCheck();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0 and shown as that value formatted.
                        final int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text received while the
                    // service is stopped is blanked, unless the current status is null or
                    // no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // keep last status text
                            } else {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    final String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the saved state still carries it.
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Seeds the manager with a playlist built without tracks, using the same path and modes as
     * onCreate, then sends EXPAND with the resource array ids and the file name, asking it to save
     * afterwards; the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio191020_PlaylistManager.class);
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);

		b.path = "Radio191020/radio_playlist_682037_622020_191020";
		b.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		b.shuffleMode = getPlaylistMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.ownerClassName = getClass().getName();
		// The playlist must be set on the manager before startService, so the service finds it
		// when the expand intent is handled.
		Radio191020_PlaylistManager.setCurrentPlaylist(b.build());
		final String fileName = "Radio191020_playlist.json";
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191020_track_files);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191020_track_titles);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191020_track_descriptions);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191020_track_types);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved file no older than timeLimit milliseconds; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long timeLimit) {
		final String fileName = "Radio191020_playlist.json";
		final Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.LOAD", null,
				Radio191020.this, Radio191020_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
		startService(intent);
	}

	private void savePlaylistFile() {
		final Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.action.SAVE", null,
				this, Radio191020_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191020_playlist.json");
		// The playlist is handed to the manager before the SAVE intent is sent, so the save writes
		// this activity's current playlist.
		Radio191020_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False when there is no cache service or the path is null or empty; otherwise true only if a
	 * file exists at the service's local path for it. The static form lets the background task
	 * call it.
	 */
	private static boolean isCachedFileAvailable(Radio191020 activity, String path) {
		AudioCacheService service = activity.cacheService;
		return (service != null && path != null && path.length() > 0 && new File(service.getLocalPath(path)).exists());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any running info fetch is cancelled and the references are dropped, so nothing still
		// points at the finished activity's track.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader  = null;
		}
		pendingTrack  = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here records the list position and playback state that refreshPlaylistView
		// restores.
		savePlaybackState();
		retainedForConfig = false;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
		// status reloads with the one-day limit, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191020_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60L * 60L * 24L * 1000L);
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
		// Marks that the activity is being kept across a configuration change; onPause sets it
		// back to false.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the super class so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here must match those read in onCreate; the pending track is stored
		// only when a fetch is running.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored offset is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
        // Binds the player with a START intent and player type 3, binds the cache service,
        // registers the three receivers and refreshes the UI; because audioService survives
        // onStop, the refresh can use the previous reference before the new connection arrives.
        super.onStart();
        // retrieve so new setting will be current
		playbackMode = PodcastPreferences.getPlayMode(this);

		// serviceBinding blocks a second bind while the first has not connected yet.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter alongside the actions it lists.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191020.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

        updatePlaybackUi();
	}

    /**
     * Prefers the current playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			Playlist pl = playlist;
			if (pl != null) {
				mode = pl.shuffleMode;
			} else {
				AudioService as = audioService;
				if (as != null) {
					mode = as.getShuffleMode();
				} else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so its work is not
		// overlapped by a second save.
		if (playlistExpandable && !Radio191020_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;  // in case stop happens before bind complete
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

        // Clearing the cached views makes the next update look them up again.
        titleText  = null;
        seekBar  = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, scrolls to the stored
	 * listIndex (0 by default) and, when refreshOnStart is set, starts track 0 if the service is
	 * stopped or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio191020));
			} else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        int index = prefs.getInt("listIndex", 0);
	            if (layoutManager != null) {
	                layoutManager.scrollToPosition(index);
	            }
	        }
			// The flag is cleared after this check whether or not playback started.
			if (refreshOnStart && playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean svcRunningList = playlist.isSamePlaylist(svcPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !svcRunningList)) {
			        playTrack(0);
                }
                refreshOnStart = false;
			}
		}
	}

	private void stopRefreshAnimation() {
		// Collapses the refresh action view and clears any pending start, so a later menu rebuild
		// does not start the animation again.
		final MenuItem menuItem = refreshMenuItem;
		if (menuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
		}
        startProgressPending = false;
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it
		// later.
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Moves the service's position onto pl and then gives pl to the service; a service playlist
	 * that is a different list by isSamePlaylist makes the method return without handing anything
	 * over.
	 */
	private void syncServicePlaylist(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(pl)) {
						return;
					}
					// The service's index is kept only while it still points at the service's
					// current item; otherwise the item is looked up in pl, first as an item and
					// then by uri. For example, index -1 with current uri "u" found at position 3
					// of pl gives index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = pl.indexOf(current);
							if (index == -1) {
								index = pl.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for pl, such as -1, leaves pl's own cursor
					// unchanged.
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new playlist reports what the service is
				// doing.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * shared AudioActivity preferences, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatingMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatingMode);
        }
        if (playlist != null) {
			playlist.repeatMode = repeatingMode;
        }
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatingMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
            showToast(message);
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's, which may be separate
	 * objects, then stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
            showToast(message);
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem track = playlist.getItem(position);
				if (track != null) {
        			menu.setHeaderTitle(track.title);
                    // The info entry is added only when the track exists; the ringtone entry
                    // additionally needs phone service.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	    		if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
				if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
        }
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
    	final int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
            case 1:
        		if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(1, position);
                    } else {
                        requestWriteSettingsForSound(1, position);
                    }
        		}
            	break;
            case 2:
				if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(2, position);
                    } else {
                        requestWriteSettingsForSound(2, position);
                    }
				}
            	break;
            case 3:
				if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(3, position);
                    } else {
                        requestWriteSettingsForSound(3, position);
                    }
				}
            	break;
            case 4:
            	if (shareMenuEnabled) {
                	Intent shareIntent = null;
           			if (playlist != null) {
            			AudioItem track = playlist.getItem(position);
	    	        	if (track != null) {
				 	    	String title = buildNowPlayingText(track);
                            // buildNowPlayingText always passes its text through listening_to, so
                            // this fallback is for an empty string from that resource.
                            if (title.length() == 0) {
								title = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                            }
                			shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", title);
			    	    } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            			}
            		}  else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
					if (shareIntent != null) {
						startActivity(shareIntent);
        			}
                }
				break;
			case 6: {
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// Storing the track and showing dialog 3 starts the fetch, because
						// onPrepareDialog(3) reads pendingTrack.
						pendingTrack  = track;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra;
			// without a bound cache service the same request goes to the service as a DOWNLOAD
			// intent.
			case 11:
        		if (playlist != null) {
	    	    	AudioItem track = playlist.getItem(position);
        			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
			        		cacheService.download(track.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
        			}
        		}
        		break;
			case 12:
        		if (playlist != null) {
	    	    	AudioItem track = playlist.getItem(position);
        			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
			        		cacheService.download(track.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
							startService(intent);
						}
        			}
        		}
				break;
			case 13:
        		if (playlist != null && cacheService != null) {
	    	    	AudioItem track = playlist.getItem(position);
        			if (track != null) {
                        cacheService.cancelDownload(track.uri);
					}
        		}
				break;
			// Both groups play the selected position.
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the
                    // position is its current track.
                    final boolean markPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (markPosition) {
						audioService.playerType = 3;
                        audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, Radio191020.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
                    final boolean markPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (markPosition) {
						audioService.playerType = 3;
                        audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, Radio191020.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					// The current track resets the player and its stored progress; any other track
					// only has its progress set to 0, and the rows are redrawn when either
					// happened.
					boolean changed;
	                final boolean markPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
    	            if (markPosition) {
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
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
				}
				break;
			}
			case 19:
        		if (playlist != null) {
	    	    	AudioItem track = playlist.getItem(position);
        			if (track != null) {
						if (cacheService != null) {
		    	    		// With no bound cache service the delete is sent as a DELETE intent
		    	    		// carrying the track uri.
		    	    		cacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", track.uri);
							startService(intent);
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
		return handled;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". The URL follows after a space when the
	 * item allows it. With no title the uri alone is used, and a null item gives an empty string.
	 * The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title  = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;
				// Parentheses are added only when at least one part is present, in the order
				// artist, album, year separated by ", "; for example album "B" and year "1999"
				// give "Song (B, 1999)".
				if (artistValid || albumValid || yearValid) {
					title  = title  + " (";
					if (artistValid) {
						title  = title  + artist;
						if (albumValid) {
							title  = title  + ", " + album;
						}
						if (yearValid) {
							title  = title  + ", " + year;
						}
					} else if (albumValid) {
						title  = title  + album;
						if (yearValid) {
							title  = title  + ", " + year;
						}
					} else if (yearValid) {
						title  = title  + year;
					}
					title  = title  + ")";
				}
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title  = title  + " ";
					}
					title  = title  + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title  = item.uri;
			} else {
				title = "";
			}
		}
		return getString(R.string.listening_to, title);
	}

}
