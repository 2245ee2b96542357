/*
 * Screen that plays a radio playlist through a bound AudioService and keeps per-track cache
 * records in step through a bound AudioCacheService. onStart binds both services and registers the
 * audio-service, ringtone and playlist-manager receivers, and onStop saves the playlist, cancels
 * the cache sync and undoes all of that. The `playlist` field is either built here from resource
 * arrays or, when the list is expandable, loaded or expanded by Radio191006_PlaylistManager, whose
 * broadcasts replace the field and push the new list into the service. Buttons, the row context
 * menu and the options menu send action intents to AudioService, and the service's broadcasts
 * drive the play/pause buttons, the time text and a blinking pause indicator. Setting a track as
 * ringtone, notification or alarm goes through two permission steps (system write-settings, then
 * storage), with the parked request held in pendingType and pendingPosition.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the control buttons and as both track-click and track-menu listener
 * for PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in those roles.
 */
public class Radio191006 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Consumed by onServiceConnected and refreshPlaylistView, each of which plays track 0 and then
	 * clears it; onCreate resets it to false on every creation.
	 */
	private boolean autoPlayPending;

	/**
	 * True when the resource track list has to be expanded by the playlist manager; it decides
	 * whether onCreate, onRestart and onStop load, expand or save through that service, and it is
	 * kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; it is set whenever the
	 * playlist is found to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while info dialog 2 is meant to be visible; it is saved and restored so onPrepareDialog
	 * can refill the dialog after recreation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState while the
     * dialog shows and reapplied in a post after the description is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, written by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, divider and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; the context menu sets it
     * before showDialog(3), and it is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
	/**
	 * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL compared in isDifferentFromLastHtml; when a live item's URL equals it, the Shoutcast
	 * query is skipped and the info dialog opens without metadata. It is saved and restored under
	 * the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	private static boolean sAllowRetry;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityNavigationHelper sParentChecker;

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils.getAccentColor, and it is
	 * passed to getAppName for the fallback share text.
	 */
	int appTheme;

	/**
	 * Sound request waiting on a permission: type 1, 2 or 3 (ringtone, notification, alarm,
	 * matching the context-menu groups) with the row position beside it; -1 in both means nothing
	 * is pending. Each path that finishes or declines a request resets both.
	 */
	private int pendingType;
	private int pendingPosition;

	/**
	 * Player-bar background taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	
	/**
	 * One reused toast, so repeated shuffle or repeat taps replace the text on screen instead of
	 * queueing new toasts.
	 */
	private Toast toast;
	
	private int textColor;
	private int accentTextColor;
	
	/**
	 * Set when bindService is issued for AudioService and cleared in onStop, so onStart does not
	 * bind again while a connection is still pending.
	 */
	private boolean serviceBinding;
	
	private AudioService audioService;
	/**
	 * Created in the constructor; onStart and playTrack both bind with it, and onStop unbinds it.
	 */
	private ServiceConnection audioConnection;
	private boolean serviceBound;
	/**
	 * Feature flags that gate both the context-menu entries and their handlers; as set in the
	 * constructor only sharing is on.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Created in the constructor on the thread that builds the activity; used to post dialog work
	 * so it runs after onPrepareDialog has returned.
	 */
	private final Handler handler;
	
	private int displayRotation;
	
	/**
	 * Playlist this screen shows; it can differ from the service's playlist, which is why most
	 * commands check isSamePlaylist first. PlaylistManagerReceiver replaces it when the manager
	 * delivers a loaded or expanded list.
	 */
	private Playlist playlist;
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection;  
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaybackTimer cacheMetadata;
	
	/**
	 * refreshCache starts a sync only while this is null, and nothing resets it when the task
	 * ends; onStop cancels and clears it, so one sync runs per start cycle.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	/**
	 * Last text put into the track title view; saved and restored, and compared with the no_track
	 * string to decide whether a stop or late title text blanks the title.
	 */
	private String statusText;

	/**
	 * Current phase of the blinking time view, flipped on each blinker tick.
	 */
	private boolean blinkVisible;
	private RepeatingTask blinker;
	/**
	 * Null until the options menu is built with a refresh item, or when the refresh item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set when the activity retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	
	static {
		// Static defaults shared by every instance, set once when the class loads.
		sAllowRetry = true;
        sParentChecker = new ActivityNavigationHelper();
	}
	
	/**
	 * Builds both service connections and the blinker here rather than in onCreate, so they exist
	 * before onStart binds.
	 */
	public Radio191006() {
        appTheme = -1;
        textColor = -536870913;
        accentTextColor = -536870913;
        pendingType = -1;
        pendingPosition = -1;
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        // On connect the service is taken from the binder's reference and the controls are
        // refreshed; the blinker resumes if the service is paused on this playlist, and then the
        // two playlists are reconciled.
        audioConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist s = audioService.getPlaylist();
                    // A null or empty service playlist receives ours; a non-empty playlist of a
                    // different list is left untouched so playback of that list is not disturbed.
                    if (s == null || s.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else  if (playlist.isSamePlaylist(s)) {
                        // Adopting the service's instance puts the current index and playback
                        // state in one shared object, and the adapter is pointed at it so the
                        // highlighted row follows the service.
                        playlist = s;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(s);
                        }
                    }
                    // A pending autoplay only fires once a playlist and the service both exist,
                    // then clears itself.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The cache connection calls this as well, so whichever service connects second is
                // the one that actually starts the sync.
                refreshCache();
            }

            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        playbackMode = PlayerType.STREAM;
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheServiceBound = true;
                // Points the cache service at this screen's record file before the sync reads any
                // record.
                audioCacheService.setCacheFile("Radio191006_cache.dat");
                refreshCache();
            }

            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheMetadata = null;
            }
        };
        // Each tick flips the time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
        // view's layout space, so the control bar does not shift while blinking.
        blinker = new RepeatingTask(new Runnable() {
            public final void run() {
                boolean z = false;
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(0);
                    } else {
                        timeCurrentView.setVisibility(4);
                    }
                    if (!blinkVisible) {
                        z = true;
                    }
                    blinkVisible = z;
                }
            }
        });
	}

	/**
	 * Writes the service position to the seek bar and time text once, then reposts itself every
	 * 1000 ms only while the service reports playing, so the loop ends on its own after pause or
	 * stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(this, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
		
	/**
	 * Builds share text from an item: the title, then the non-empty artist, album and year in
	 * parentheses separated by commas, then the URI if the item shows its URL. With title 'News',
	 * no artist, album 'B' and year '1999' it gives 'News (B, 1999)'. Without a title only the URI
	 * is used, and the result is wrapped in the listening_to string.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackText = trackTitle;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Each field joins only when non-empty, so no empty commas appear; with artist 'A'
				// alone the part is ' (A)'.
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";

					if (hasArtist) {
						trackText += artist;
						if (hasAlbum)
							trackText += ", " + album;
						if (hasYear)
							trackText += ", " + year;
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear)
							trackText += ", " + year;
					} else if (hasYear) {
						trackText += year;
					}

					trackText += ")";
				}

				// The URL is separated from the title text by one space.
				if (item.showsUrl()) {
					if (trackText.length() > 0)
						trackText += " ";

					trackText += item.uri;
				}
			} else {
		        // No title: the source URI alone, when present, is used as the text.
		        String soureUrl = item.uri;
		        if (soureUrl != null && soureUrl.length() > 0) {
		            trackText = item.uri;
		        }
			}
		}

		return this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Second permission step: parks the request, applies it at once when storage writing is
	 * already granted, otherwise asks for WRITE_EXTERNAL_STORAGE with the sound type as request
	 * code so onRequestPermissionsResult knows which sound to set. A rationale dialog comes first
	 * when the platform says one should be shown.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			// Maps the menu's type codes 1, 2 and 3 to the RingtoneManager ringtone, notification
			// and alarm constants that applySoundSetting expects.
			switch (type) {
				case 1:
					applySoundSetting(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					applySoundSetting(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					applySoundSetting(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request has been handed over, so nothing stays parked.
			pendingType = -1;
			pendingPosition = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				//Display a simple message  about the permission needs and
				//if request is accepted ask for the permission
				String message = getString(R.string.file_save_permission_request);
				// OK reissues the request with pendingType as its code; the Cancel button shares
				// this listener through showConfirmDialog and lands in the branch that drops the
				// parked request.
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Show permission popup
							ActivityCompat.requestPermissions(Radio191006.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
					}
					}
				};
				// Back key or outside touch drops the parked request in the same way as Cancel.
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(message, positive, cancel);				
			} else {
				//Show permission popup
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}
	
	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission now holds and a request is parked, the
	 * flow moves on to the storage step; otherwise the parked request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /**
     * Dispatches the control buttons. Play hands this screen's list to the service and starts it
     * at the list's current index, or 0 without a list; previous and next go to the service only
     * when it plays this list, and otherwise just move this list's selection locally and redraw
     * the rows.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
			        // The playlist is set before the play intent so the service starts from this
			        // list rather than whatever it held.
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			        int trackIndex = 0;
			        if (playlist != null) {
			        	trackIndex = playlist.getCurrentIndex();
			        }
			        intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
			        startService(intent);
			        getAnalyticsEventName();
			        getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another list is playing, the service is not told; only this list's
				// selection moves, ready for the next Play.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and toasts the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                 setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    } else {
	                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
			} else if (id == R.id.indicator_repeat) {
		        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
		        // the mode counts as OFF, so the first tap turns on single-track repeat.
		        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		        if (playlist != null) {
		            mode = playlist.repeatMode;
		        }
		        switch (mode) {
		        default:
 		            break;

		        case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		            break;

		        case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		            break;

		        case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		            break;
		        }
			}
		}
	}

	/**
	 * The menu item id carries the row position and the group id carries the action, as added in
	 * onCreateTrackContextMenu. Each known group reports the event as handled even when its
	 * feature flag is off; unknown groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Set ringtone
			case 1:
				// Sound groups first need the system write-settings permission (checked from
				// Android M on); without it the request is parked and the settings screen flow
				// starts, resuming in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				processed = true;
				break;

				// Set notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				processed = true;
				break;

				// Set alarm
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				processed = true;
				break;

				// Share track info
			case 4:
				// Builds a plain-text send intent from the selected row; a missing row or playlist
				// only shows a toast and sends nothing.
				if (shareEnabled) {
					Intent intentToSend = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String trackText = formatTrackText(item2);
							// Falls back to a listening_to line naming the app when the formatted
							// text is empty.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, ColorUtils.getAppName(this, appTheme));
							}

							intentToSend = new Intent(Intent.ACTION_SEND);
							intentToSend.setType("text/plain");
							intentToSend.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intentToSend != null) {
						startActivity(intentToSend);
					}
				}
				processed = true;
				break;

				// Show track info
			case 6:
				// Records the item and opens progress dialog 3; onPrepareDialog then starts the
				// fetch whose result fills dialog 2.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						gettingTrackInfo = item2;
						showDialog(3);
					}
				}
				processed = true;
				break;

			// Download the selected track and play it
			case 11:
	            // Only downloadable, non-live items are fetched. With the cache service bound the
	            // call is direct; otherwise an intent starts the service with the same URI and
	            // autoplay flag, so the download still starts before binding completes.
	            if (playlist != null) {
	                AudioItem item2 = playlist.getItem(position);
	                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
	                    if (audioCacheService != null) {
	    					audioCacheService.download(item2.uri, false, true);
	    				} else {
	    					Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
	    		            		getApplicationContext(), AudioCacheService.class);
	    		            intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
	    		            intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
	    		            startService(intent);
	    		        }
	                    getAnalyticsEventName();
	                    getActivityTitleForAnalytics();
	                }
	            }
	            processed = true;
				break;

			// Download/cache the selected track in the background
			case 12:
	            // Same as the download-and-play case, but with autoplay false so the file is only
	            // cached.
	            if (playlist != null) {
	                AudioItem item2 = playlist.getItem(position);
	                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
	                    if (audioCacheService != null) {
	    					audioCacheService.download(item2.uri, false, false);
	    				} else {
		    				Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null,
		    	            		getApplicationContext(), AudioCacheService.class);
		    	            intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
		    	            intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
		    	            startService(intent);
		    	        }
	                }
	            }
	            processed = true;
		break;

			// Cancel download/caching of the selected track
			case 13:
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if (playlist != null && audioCacheService != null) {
				    AudioItem item2 = playlist.getItem(position);
				    if (item2 != null) {
					    String uri = item2.uri;
						audioCacheService.cancelDownload(uri);
				    }
				}
	            processed = true;
				break;

				// Play the selected track
			case 14:
				// Play requests from the menu go through the same path as tapping a row.
				playTrack(position);
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
				processed = true;
				break;

				// Play the selected track
			case 15:
				playTrack(position);
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
				processed = true;
				break;

				// Pause the current track
			case 16:
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track; a menu opened on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                	if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
        						null, this, audioService.getClass());
        				startService(intent);
                	}
                }
				processed = true;
				break;

				// Stop the current track
			case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                	if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
        						null, this, audioService.getClass());
        				startService(intent);
                	}
                }
				processed = true;
				break;

				// Reset the track position
			case 18:
                // For the service's current track the player is reset and its cached progress
                // zeroed; for any other row only the cached progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                	boolean updated = false;
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                		audioService.reset();
                		updated = true;
                		if (audioCacheService != null) {
                			audioCacheService.setProgress(playlist.getUri(position), 0);
                		}
                	} else {
                		if (audioCacheService != null){
                			audioCacheService.setProgress(playlist.getUri(position), 0);
                			updated = true;
                		}
                	}
                	if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                	}
                }
                processed = true;
				break;

			// Delete the selected cached track
			case 19:
	            // Deletes the cached file directly when the cache service is bound, otherwise
	            // through a DELETE intent that starts it.
	            if (playlist != null) {
	                AudioItem item2 = playlist.getItem(position);
	                if (item2 != null) {
	                    if (audioCacheService != null) {
	    					audioCacheService.deleteCachedFile(item2.uri);
	    				} else {
	    					Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
	    		            		getApplicationContext(), AudioCacheService.class);
	    		            intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
	    		            startService(intent);
	    				}
	                }
	            }
	            processed = true;
				break;
			}
		}

		// Items from other menus are passed to the base class only when no case above handled
		// them.
		return processed || super.onContextItemSelected(item);
	}

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
     * dialog and refresh state, then obtains the playlist. With the manager idle, an expandable
     * list is loaded from its saved file and a fixed list is built here from resource arrays; with
     * the manager busy, its broadcast will deliver the list later.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio191006_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID (-1) lets the inflated layout keep its own id, so findViewById for the
			// controls inside it still works.
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached, and each null check lets layouts
		// without a given button still load.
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

		if (appTheme == -1) {
			appTheme = ColorUtils.getAccentColor(this);
		}
		
		boolean retainPlaylist = false;
		// Restores the info-dialog and refresh state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or a visible info dialog means the playlist has to be kept as
			// saved, which changes the load age below.
			retainPlaylist = gettingTrackInfo != null || showingTrackInfo;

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
		autoPlayPending = false;
		// The playlist is only obtained here when the manager is neither loading nor expanding;
		// otherwise a second request would race the first.
		if (!Radio191006_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191006_track_types,
					R.array.Radio191006_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	            // A restored info dialog asks for max age 0; otherwise a saved list up to one day
	            // old is accepted (24 × 3,600,000 ms = 86,400,000 ms).
	            loadPlaylist(showingTrackInfo || retainPlaylist ? 0 : 24 * 3600000);
			} else {
		        // Fixed lists are built in place from the four resource arrays, with the current
		        // shuffle mode and repeat off, and shown at once.
		        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		        final String path = "Radio191006/radio_playlist_682037_622020_191006";
				builder.path = path;
		        builder = builder.addTracks(this,
		        	    R.array.Radio191006_track_files,
		                R.array.Radio191006_track_titles,
		                R.array.Radio191006_track_descriptions,
		        	    R.array.Radio191006_track_types);
	            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
	            builder.shuffleMode = getPlaylistMode();
	            builder.repeatMode = Playlist.RepeatMode.OFF;
	            builder.ownerClassName = this.getClass().getName();
	            playlist = builder.build();
	            refreshPlaylistView();
			}
		} else {
			// The manager is busy: only a fresh start recomputes expandability, while a recreation
			// keeps the restored flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191006_track_types,
						R.array.Radio191006_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Starts the spinner now, or defers it until the menu exists, if the manager is
			// mid-expansion.
			if (Radio191006_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
			
		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			displayRotation = rotation;
		}
		
		// -1 makes applyToolbarColor take the text colour from the toolbar theme until the swatch
		// arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info from a freshly inflated view kept in trackInfoView; dialog 3 is an
	 * indeterminate progress dialog. Both are built once per id and refilled by onPrepareDialog on
	 * each show.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			// The inflated view is stored so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
	        })
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
	        });
			dialog = builder.create();
			break;

		case 3:
			// Cancelling stops the fetch and removes the dialog so the next showDialog(3) builds
			// it anew.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled; with none, the dialog is dismissed
					// without clearing anything.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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

	/**
	 * Takes the RingtoneManager constants used by applySoundSetting: TYPE_RINGTONE 1,
	 * TYPE_NOTIFICATION 2 and TYPE_ALARM 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is either pinned as an always-visible action with its own icon or removed from the
		// menu.
		if (shareMenuVisible) {
			MenuItem actionMenuItem = menu.findItem(R.id.share);
			if (actionMenuItem != null) {
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner requested before this
		// point starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch, stops the blinker and drops the service reference after the
	 * base class is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * Handles the toolbar options; shuffle items return false, and repeat items return false
	 * without a playlist, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		switch (item.getItemId()) {
		case R.id.share:
			String trackText = "";

			// Prefers the service's now-playing text when it has a track, ignoring the no_track
			// placeholder, and appends the item URL when the item shows it.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUrl()) {
					if (trackText.length() > 0)
						trackText += " ";

					trackText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no service track, the share text comes from this list's current item.
				AudioItem item2 = playlist.getCurrentItem();
				trackText = formatTrackText(item2);
			}

			// With nothing to describe, the shared text names the app.
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, ColorUtils.getAppName(this, appTheme));
			}

			Intent intentToSend = new Intent(Intent.ACTION_SEND);
			intentToSend.setType("text/plain");
			intentToSend.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intentToSend);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Saves the scroll row before the manager rebuilds the list, so refreshPlaylistView can
		// restore it afterwards.
		case R.id.refresh:
			savePlaylistPosition();
	        expandPlaylist();
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
	        break;

		// Menu shuffle changes are silent; the toast is only shown for the indicator taps.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		// Repeat items only act with a playlist, and otherwise report the item as not handled.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				result = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				result = false;
			}
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				result = false;
			}
			break;
			
		// Only reports that no current track is available.
		case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			result = false;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll row, playback state and current index each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills each section from the trackInfo fields; for
	 * dialog 3 it starts the fetch that suits the item: a Shoutcast query for live streams, asset
	 * tag reading for bundled files and file tag reading otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// A missing or empty title shows the track_has_no_title text instead of a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, Shoutcast and description sections all follow the same
					// rule: non-empty text shows the heading, divider and text; empty text hides
					// all three.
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

							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling before layout would have no room to move.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
			}
		} else if (id == 3) {
            // The item is read once into a final local so the task and runnables capture it even
            // if the field is cleared.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
	                // A live URL equal to lastBadHtml skips the network query and opens the info
	                // dialog with no metadata.
	                boolean newHtml = isDifferentFromLastHtml(audioItem.uri);
	                if (newHtml) {
						this.gettingTrackInfo = audioItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio191006PlaybackListener(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, LoadResult.empty());
					}
				} else {
					this.gettingTrackInfo = audioItem;
					TrackInfoListener listener = new Radio191006TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);
						try {
							String sourceUriString = audioItem.uri;
							// Assets live under the playlist folder: folder 'radio' with uri
							// 'a.mp3' opens 'radio/a.mp3', while a null or empty folder uses the
							// uri as is.
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetPath = sourceUriString;

							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets()
									.openFd(assetPath);
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							// On failure the state is cleared and the item's title and description
							// are posted, so they show after this prepare call has returned.
							e.printStackTrace();
							trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Radio191006ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						// Non-asset tracks are read by path from the item's URI.
						trackInfoTask = new FileInfoTask(listener);
						((FileInfoTask) trackInfoTask).execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is dismissed on the next loop pass and a
				// toast tells so.
				if (handler != null) {
					// The error runnable is posted for the same reason as the asset failure:
					// dialog work has to wait until this prepare call returns.
					handler.post(new Radio191006TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the sound types 1 to 3 from setSoundWithPermission; on a grant the parked
	 * position is applied with the matching RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is dropped after every result, granted, denied or cancelled.
		pendingType = -1;
		pendingPosition = -1;
    }
	
	/**
	 * On return from stopped, an expandable list refreshes ads and checks the manager status:
	 * EXPANDED expands again from the resources, SAVED reloads the file accepting up to one day of
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191006_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(24 * 3600000);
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
	 * Marks that the activity is being recreated with a retained instance; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the info-dialog state, its texts and the refresh flags under the keys onCreate reads;
	 * the scroll offset is taken from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// When the dialog is not showing, no offset is written and onCreate reads its default of
		// 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewView != null) {
					this.trackInfoScrollY = scrollViewView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache() {
		// Both services must be connected, and a sync created earlier in this start cycle blocks a
		// new one.
		if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
		
	/**
	 * Reads the play mode, binds AudioService with a START action and AudioCacheService, registers
	 * the three receivers that are not yet registered, then refreshes the controls from the
	 * service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayMode(this);		
        // The guard prevents a second bind while the first is connected or still pending.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache flag only turns true once the connection arrives.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has not left one behind; onStop unregisters
        // and nulls them.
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
        if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, filter);
	        }
        }
		updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable list, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skips the save while the manager is already saving or expanding, so a second request
		// does not overlap it.
		if (playlistExpandable) {
			if (!Radio191006_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling and clearing lets the next start run a fresh sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
		// updatePlaybackUi rewrites the title only while trackTitleView is null, so clearing it
		// here makes the next start refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
    /**
     * A background of -1 means no swatch: the player bar keeps its colour, but text colours are
     * still applied, with -1 text falling back to the theme.
     */
    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
	        this.toolbarColor = backgroundColor;
	        LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
	        if (player != null) {
	            player.setBackgroundColor(this.toolbarColor);
	        }
		}

		applyToolbarColor(textColor);
    }

	@Override
	protected void onUserLeaveHint() {
    }

    /**
     * True only when both exist and the service holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries with the action as group id and the row position as item id, which
	 * onContextItemSelected decodes; every entry uses order 0. The ringtone entry also needs a
	 * phone radio, and the info entry appears only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		int order = 0;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, order, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	        // Ringtones make no sense without phone calls, so the entry is hidden on devices with
	        // no phone radio.
	        if (ringtoneEnabled && isCellularAvailable()) {
			    menu.add(1, position, order, R.string.audio_context_menu_ringtone);
	        }
			if (notificationEnabled) {
			    menu.add(2, position, order, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
			    menu.add(3, position, order, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(4, position, order, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE, such as on
	 * a tablet without telephony, counts as no phone.
	 */
	private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Before Android M (API 23) there is no runtime WRITE_SETTINGS check, so the permission counts
     * as held.
     */
    private boolean canWriteSettings() {
    	boolean result = true; 
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	}
    	return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Delegates to the shared static checker with the 'material' key.
     */
    @Override
    protected boolean isParentReachable() {
    	return sParentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return this.getString(R.string.Radio191006_activity_title);
    }
    
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null URL counts as not different, so a live item without a URL never starts a query.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called with the fetched result, or LoadResult.empty() when there is none. Clears the task
     * state at once, then on the handler removes the progress dialog, fills the info fields and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult infoLoadResult) {
        trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// LoadResult.empty() is compared by identity, so only that returned instance
					// counts as no metadata.
					if (infoLoadResult != null && infoLoadResult != LoadResult.empty()) {
						String eol = System.getProperty("line.separator");
						if (infoLoadResult.getSongTitle().length() > 0) {
							// The current song goes under the station title after a blank line:
							// title 'Radio X' and song 'Song' give 'Radio X', an empty line, then
							// 'Song'.
							trackInfoTitle = audioItem.title + eol + eol + infoLoadResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Online state, current and unique listeners, peak, maximum and bitrate
						// each take one line of the Shoutcast section.
						trackInfoShoutcast = (infoLoadResult.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ eol
								+ getString(R.string.metadata_current_listeners,
										infoLoadResult.currentListeners, infoLoadResult.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners, infoLoadResult.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners, infoLoadResult.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, infoLoadResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// This path has no tag data, so artist, album and year are emptied and their
					// sections hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
			        isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}
    
    /**
     * Selects the index in this list, then, only when the adapter has an item there and the
     * service exists, hands the list to the service and starts playback at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	item = adapter.getItem(trackIndex);
        }
        // A position the adapter cannot resolve leaves playback alone; only the list selection has
        // moved.
        if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
        		Intent intent = new Intent(audioService.getPlayAction(),
        				null, this, audioService.getClass());
        		intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
        		startService(intent);
    			// Cleared so updatePlaybackUi, or the refresh after binding, rewrites the title
    			// for the new track.
    			trackTitleView = null;
				// If the connection dropped, the play intent is reused to bind, and
				// onServiceConnected refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
        }
    }
    
    /**
     * Asks the manager to expand the playlist from the resource arrays and then save it to the
     * JSON file; its PLAYLIST_EXPANDED broadcast delivers the result. The refresh spinner runs
     * meanwhile.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Radio191006_PlaylistManager.class);
    	
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	final String path = "Radio191006/radio_playlist_682037_622020_191006";
		builder.path = path;
    	builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    	builder.shuffleMode = getPlaylistMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = this.getClass().getName();
    	// The manager reads the target playlist (path, modes, owner, built without addTracks) from
    	// this static slot, so it has to be set before the intent starts the service.
    	Radio191006_PlaylistManager.setCurrentPlaylist(builder.build());
    	
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191006_track_files);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191006_track_titles);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191006_track_descriptions);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191006_track_types);

    	// Same file name as loadPlaylist and savePlaylist, so a later load finds what this
    	// expansion saves.
    	intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191006_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.LOAD", null,
    			this, Radio191006_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191006_playlist.json");
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
	
	/**
	 * Hands the current list to the manager through its static slot and asks it to write the JSON
	 * file.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.action.SAVE", null,
    			this, Radio191006_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191006_playlist.json");
		// Set before starting the service so the save reads this list and not one left by an
		// earlier request.
		Radio191006_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then restores the
     * saved scroll row and serves a pending autoplay.
     */
    private void refreshPlaylistView() {
    	if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(this,
            		this, this, playlist,
                    R.layout.audio_list_row_radio191006));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.setPlaylist(playlist);
                }
            }

            // Reads back the row savePlaylistPosition stored, defaulting to the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
	        	int listIndex = preferences.getInt("listIndex", 0);
	        	if (layoutManager != null) {
	        		layoutManager.scrollToPosition(listIndex);
	        	}
            }

			// Autoplay starts track 0 only if the service is stopped, or paused on another
			// playlist; the flag is consumed either way.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches our old one but is the same playlist
                // as the new one, the service's track is carried over; a different playlist on the
                // service returns early untouched.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still names the item playing;
                    // otherwise the playing item is looked up in the new list by identity, then by
                    // URI, and -1 leaves the selection as it was.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Try to find the track on the service in the new playlist
                        AudioItem trackOnService = audioService.getCurrentItem();
                        if (trackOnService != null) {
                            currentTrack = newPlaylist.indexOf(trackOnService);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(trackOnService.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        // Select the player track
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list inherits the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is always given the new list when this point is reached.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Prefers this list's shuffle mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode mode = null;
    	if (mode == null) {
    	    if (playlist != null) {
    	        mode = playlist.shuffleMode;
    	    }
    	    else if (audioService != null) {
    	        mode = audioService.getShuffleMode();
    	    }
    	    else {
    	        mode = Playlist.ShuffleMode.SEQUENTIAL;
    	    }
    	}
    	return mode;
    }
    
    /**
     * Applies the mode to this list and to the service's list, which may be the same object,
     * stores it and toasts when text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
        	p = audioService.getPlaylist();
        }
        if (p != null) {
        	p.shuffleMode = mode;
        }
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences; commit writes
        // synchronously before returning.
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
	/**
	 * Stores the first fully visible row with the playlist's state name and current index in this
	 * activity's private preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// The layout manager returns -1 when no row is fully visible, as with an empty list,
			// and 0 is saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Sets the repeat mode on the service and on this list, stores it under REPEAT_MODE and toasts
	 * when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
		}
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
	}

    /**
     * Last step of the sound flow, run once permissions are in place: needs mounted external
     * storage and a valid row, then hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void applySoundSetting(int position, int type) {
		boolean writePermission = true;
		String storageState = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including read-only, stops the request with a toast
		// naming the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			writePermission = false;
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
		if (writePermission) {
			int trackIndex = position;
			AudioItem item = null;
			if (playlist != null) {
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
	    		}
	    		if (item != null) {
    				// Live streams cannot become a sound, and a ringtone also needs a phone radio;
    				// each refusal shows its own toast.
    				if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
    				} else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
		    			// The playlist folder is passed along so the service can locate
		    			// asset-based items.
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
		    			intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    			intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", type);
		    			startService(intent);
    				}
	    		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Records the text in statusText before the view lookup, so the saved state holds it even when
	 * the view is missing.
	 */
	private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(trackTitle);
	    }
	}
	
	/**
	 * Expanding the refresh action view shows its progress; before the menu exists the request is
	 * remembered in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred request, so a menu built later does not start the spinner.
	 */
	void stopRefreshAnimation() {
		MenuItem menuItem = refreshMenuItem;
		if (menuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier info, so showDialog builds its view anew for this track.
	 */
	void prepareTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * Chooses the control text colour and derives an accent from the same theme swatch, then tints
	 * the play, pause and stop icons and colours the title and time views.
	 */
	private void applyToolbarColor(int textColor) {
        // -1 means use the toolbar theme's swatch colour; if the theme attribute is missing the
        // previous colour stays.
        if (textColor == -1) {
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, style));
            }
        } else {
            this.textColor = textColor;
        }
        accentTextColor = this.textColor;
        // The accent falls back to the text colour when the toolbar theme attribute cannot be
        // resolved.
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, style), this.textColor);
        }
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.textColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons call onPositive, which tells them apart by its which argument; onNegative
	 * handles the back key and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onNegative) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.button_ok, onPositive)
		.setNegativeButton(R.string.button_cancel, onPositive)
		.setOnCancelListener(onNegative)
		.create()
		.show();
	}

    /**
     * Reuses one toast so rapid taps update its text instead of stacking new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text; setText fills it on each use.
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
	
	/**
	 * Looks the time view up on first use and caches it; the blinker and progress loop rely on the
	 * cached field.
	 */
	private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
	}
	
	/**
	 * First permission step: parks the request and, on OK, opens the system page for this
	 * package's write-settings permission with request code 50, which onActivityResult picks up.
	 * Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		// Request permission
		//Display a simple message  about the permission needs and
		//if request is accepted redirect to the settings page.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					//Show permission management page
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri packageUri = Uri.parse("package:com.mivorio.dev622020.app682037");
					intent.setData(packageUri);
					// Result code 50 is what onActivityResult checks to resume the parked sound
					// request.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
			}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, positive, cancel);				
	}
    
    /**
     * Touches the controls only when the service plays this list: shows the position, 0:00 for -1
     * or no track, starts the progress loop while playing and sets the play/pause buttons.
     */
    private void updatePlaybackUi() {
    	if (audioService != null && isPlayingCurrentPlaylist()) {
    		if (audioService.hasTrack()) {
		    	if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
		    	int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// The loop starts one second out and reposts itself while playback continues.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
    		} else {
				setTimeText("0:00");
    		}
			updatePlayPauseButtons(audioService.isPlaying());
    	}
	}
	
    /**
     * Play and pause are shown alternately; pause appears only when playing and the service's list
     * is ours.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean actuallyPlay = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (actuallyPlay) {
                playButton.setVisibility(View.GONE);
        	} else {
                playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (actuallyPlay) {
                pauseButton.setVisibility(View.VISIBLE);
        	} else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player. It returns whether any record changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio191006 activity;
    	    
        private CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] voidArr) {
            boolean changed = false;
            // Without the cache service, or without a playlist, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnusedCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                	boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    				AudioItem item;
    				if (isCurrentPlaylist) {
    					item = activity.audioService.getCurrentItem();
    				} else {
    					// With another list on the service, rows are compared against
    					// AudioItem.empty() instead of the service's current item.
    					item = AudioItem.empty();
    				}
                    int trackCount = activity.playlist.size();
                    int i = 0;
                    // The cancel flag is checked before each row, so onStop's cancel ends the pass
                    // between rows.
                    while (i < trackCount && !isCancelled()) {
                        CacheItem cacheItem;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
    						String uri = audioItem.uri;
    					    boolean sameAs = audioItem.isSameAs(item);
                            boolean cached = activity.audioCacheService.hasItem(uri);
                            if (cached) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is reset to not downloaded unless
                                // caching is enabled and the local file for its URI exists.
                                if (cacheItem.downloaded && !(deleteUnusedCachedFiles && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getLocalPath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED row that is downloadable and not
                                // live is downloaded without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
            						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            							activity.audioCacheService.download(audioItem.uri, false, false);
            						}
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameAs)) {
                                    // A row still recorded as playing or streaming but no longer
                                    // the service's track is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused; a stopped player leaves its record
                            // alone.
                            if (isCurrentPlaylist && sameAs) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }                                    
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                    return new Boolean(changed);
                }
                // Without the audio service, only the downloaded flags are checked, with the same
                // file rule as above.
                int trackCount = activity.playlist.size();
                int i = 0;
                while (i < trackCount && !isCancelled()) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String sourceUriString = audioItem.uri;
                        if (activity.audioCacheService.hasItem(sourceUriString)
                                && activity.audioCacheService.getItem(sourceUriString).downloaded
                                && !(deleteUnusedCachedFiles && activity.audioCacheService != null && sourceUriString != null && sourceUriString.length() > 0 && new File(activity.audioCacheService.getLocalPath(sourceUriString)).exists())) {
                            activity.audioCacheService.setDownloaded(sourceUriString, false);
                            changed = true;
                        }
                    }
                    i++;
                }
                return new Boolean(changed);
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(false);
        }
        
        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when cancelled or unchanged.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Ignores every broadcast unless the service plays this screen's list. STATE_CHANGED updates
     * buttons, time, blinker and title and redraws the rows; POSITION_CHANGED moves the seek bar
     * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
		    		String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
					int playerTypeCode = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
					// Preparing shows the pause button early and resets the time to 0:00, stopping
					// any blink.
					case Preparing:
					    if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
					    }
					    updatePlayPauseButtons(true);
	    				if (blinker != null && timeCurrentView != null) {
	    					blinker.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
	    				}
	    				if (seekBar != null) {
	    					seekBar.setProgress(0);
	    				}
	    				setTimeText("0:00");
						break;
						
					// A paused player makes the time view blink.
					case Paused:
						updatePlayPauseButtons(false);
	    				if (blinker != null) {
	    					blinker.start();
	    				}
						break;

					// A stop resets the seek bar and time, shows the time steadily and looks the
					// seek bar up if needed.
					case Stopped:
    					if (seekBar == null) {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
    					setTimeText("0:00");
						updatePlayPauseButtons(false);
	    				if (blinker != null && timeCurrentView != null) {
	    					blinker.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
	    				}
	    				// The title is blanked unless it already shows the no_track placeholder.
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
	    				if (blinker != null && timeCurrentView != null) {
	    					blinker.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
	    				}
	    				break;

					default:
						break;
					}
		        	// The rows are redrawn after each state change so their playing or paused
		        	// marks follow the service.
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
				} else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position extra defaults to 0 when missing.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String t = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder.
					if (t == null || t.length() == 0) {
						t = getString(R.string.no_track);
					} else {
	    				// Text arriving while stopped blanks the title, unless the title currently
	    				// shows no_track.
	    				if (audioService != null &&
	    						audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    					t = "";
							}
	    				}
					}
					setTrackTitle(t);
				} else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
					// Errors replace the title only when a message is supplied.
					String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's list with repeat OFF and the current shuffle mode,
     * sync it into the service and redraw; LOADED also saves it and refreshes the controls.
     * NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Worked out before `playlist` is replaced, so it compares the service's list with the
        	// old one; a service without a playlist still counts as current.
        	boolean playerIsCurrentPlaylist = true;
        	String action = intent.getAction();
			if ("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null) {
					playerIsCurrentPlaylist = false;
				} else {
			        Playlist currentPlaylist = audioService.getPlaylist();
			        if (currentPlaylist != null) {
			        	if (!currentPlaylist.isSamePlaylist(playlist)) {
			        		playerIsCurrentPlaylist = false;
			        	}
			        }
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio191006.this.getPlaylistMode();
				// Null when the manager has no list, in which case the broadcast changes nothing.
				Playlist newPlaylist = Radio191006_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
				    playlist = newPlaylist;
				    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written back so the file reflects the applied modes.
					savePlaylist();
					// The flag is false when the service is null, so the service is present here.
					if (playerIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
				        if (isPlayingCurrentPlaylist()) {
					        if (audioService.getState() == AudioService.PlaybackState.Paused) {
			    				if (blinker != null) {
			    					blinker.start();
			    				}
					        }
				        }
					}
				}
			} else if ("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null) {
					playerIsCurrentPlaylist = false;
				} else {
			        Playlist currentPlaylist = audioService.getPlaylist();
			        if (currentPlaylist != null) {
			        	if (!currentPlaylist.isSamePlaylist(playlist)) {
			        		playerIsCurrentPlaylist = false;
			        	}
			        }
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio191006.this.getPlaylistMode();
				Playlist newPlaylist = Radio191006_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
				    playlist = newPlaylist;
				    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playerIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev622020.app682037.Radio191006.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// Enum.valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
}
