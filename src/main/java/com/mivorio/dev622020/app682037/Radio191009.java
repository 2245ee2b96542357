/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService and cached
 * files through AudioCacheService, keeping a controls bar (title, elapsed time, play/pause/stop)
 * in step with what the service reports. onCreate either builds the playlist straight from
 * resource arrays or asks Radio191009_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver takes the result, reconciles it with the service's list and refreshes
 * the adapter. onStart binds both services and registers the broadcast receivers, and onStop
 * saves, cancels, unbinds and unregisters them again. Once both services are connected,
 * CacheStatusTask walks the playlist off the UI thread and corrects stale download and playback
 * records. Context-menu choices lead to playback, caching, sharing, a track-info lookup shown in
 * managed dialogs 2 and 3, and a two-step permission flow for setting ringtones.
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

public class Radio191009 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener
{
	private static boolean startupFlag = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

	///////////////////////////////////////////////////////////
	// Toolbar swatch color, applied to the music controls
	///////////////////////////////////////////////////////////
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stop or a stopped service should blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * the first connection, so callers check it directly or through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, onStop unregisters and nulls it, so a repeated onStart does not register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one reconciliation is assigned at a time. The field is not cleared when the task
	 * finishes, so refreshCache starts another one only after onStop has cancelled and nulled it.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills its children and onSaveInstanceState reads
	 * its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and reapplied by a posted
	 * scrollTo; new info resets it to 0 so it opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2, filled by showTrackInfo and carried through the instance state; an
	 * empty or null text hides its whole section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching. It is saved as a parcelable, so a recreated
	 * activity can tell that a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running detail lookup; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared when a result reaches showTrackInfo.
	 */
	Cancelable pendingTask;
	/**
	 * Compared with a stream uri by isNewHtml and persisted in the instance state.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built
	 * directly from resources; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	///////////////////////////////////////////////////////////
	// State for binding to the playback service
	///////////////////////////////////////////////////////////

	/**
	 * Connects the Activity to the AudioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		///////////////////////////////////////////////////////////
		// Winds up getting called on the UI thread
		///////////////////////////////////////////////////////////
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service)
		{
			// The binder carries a reference to the service object; a null result leaves
			// audioService null, which the checks below treat as not connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Shows the service's current title, time and button state right away instead of
			// waiting for the next broadcast.
			updatePlaybackUi();

			///////////////////////////////////////////////////////////
			// If music is paused, resume progress indicator blinking...
			///////////////////////////////////////////////////////////
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// A paused track is shown by the elapsed time blinking.
				if (blinker != null) blinker.start();
			}
			///////////////////////////////////////////////////////////
			// If the service is playing a previous version
			// of this playlist, use it 
			///////////////////////////////////////////////////////////
			if (playlist != null && audioService != null)
			{
				// An empty service playlist is replaced by this one with auto-start off, so merely
				// connecting does not start playback.
				Playlist backup = audioService.getPlaylist();
				if (backup == null || backup.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(backup))
				{
					// The service already holds this playlist, possibly with a newer index and
					// state, so the activity and its adapter switch to the service's instance and
					// both sides then share one object.
					playlist = backup;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(backup);
					}
				}
				///////////////////////////////////////////////////////////
				// Start the first track if a refresh asked for it.
				///////////////////////////////////////////////////////////
				if (refreshPending)
				{
					// Runs after the service has the playlist, because playTrack needs
					// audioService to send the play request.
					playTrack(0);
					refreshPending = false;
				}
			}
			// Either connection may arrive first; refreshCache does nothing until both services
			// are present, so whichever connects second starts the reconciliation.
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		///////////////////////////////////////////////////////////
		// Winds up getting called on the UI thread
		///////////////////////////////////////////////////////////
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			// The cache file is set before refreshCache so the reconciliation works against this
			// activity's records.
			audioCacheService.setCacheFile("Radio191009_cache.dat");
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			trackTimer = null;
		}
	};

	/**
	 * Once both services are connected, brings the cache records in line with the player.
	 */
	private void refreshCache()
	{
		// Needs both services and no task already assigned. The task reads playlist and service
		// state through its activity field.
		if (audioService != null && audioCacheService != null
				&& cacheStatusTask == null)
		{
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = this;
			cacheStatusTask.execute();
		}
	}

	///////////////////////////////////////////////////////////
	// Runnable to implement blinking of progress indicator
	///////////////////////////////////////////////////////////
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips blinkVisible, so the elapsed-time text alternates between visible
			// and invisible; RepeatingTask decides the period.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	///////////////////////////////////////////////////////////
	// Runnable to update progress indicator every second
	///////////////////////////////////////////////////////////
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself one second later only while the service is playing, so the loop ends
			// by itself once playback pauses or stops. A position of -1 is shown as 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar the loop is posted on the time view instead, which
					// setCurrentTimeText has just looked up.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created when the activity is constructed, on the UI thread, so runnables posted to it from
	 * any thread run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh entry of the options menu, kept only while needRefreshAction is set; showRefreshItem
	 * expands its action view and hideRefreshItem collapses it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshItem request made before the menu existed; onCreateOptionsMenu
	 * replays it, and it survives recreation through the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	///////////////////////////////////////////////////////////
	// Status of the track info dialog, for saved state
	///////////////////////////////////////////////////////////
	boolean showingTrackInfo;

	/**
	 * Playlist shown by the adapter. It can be replaced by the service's copy or by one from the
	 * playlist manager, and each such swap is pushed to the adapter through refreshList or
	 * setPlaylist.
	 */
	private Playlist playlist;
	private PlaybackTimer trackTimer;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme.
	 */
	int accentColor = -1;

	///////////////////////////////////////////////////////////
	// Variables used to preserve request until we get
	// the PERMISSION_GRANTED callback.
	///////////////////////////////////////////////////////////

	private int pendingType = -1;
	/**
	 * Together with pendingType holds one ringtone request (type 1 to 3 and a track index) across
	 * the permission dialogs and system callbacks; -1 means nothing is pending, and each end of
	 * the flow resets both.
	 */
	private int pendingTrack = -1;

	/**
	 * Reused by showToast so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;

	/**
	 * Starting tint for the controls until applyToolbarTheme resolves the theme color.
	 */
	private int toolbarBaseColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	/**
	 * Marks a bind request still in flight, so onStart does not send a second one before
	 * onServiceConnected; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Switches for the context-menu entries: ringtone, notification and alarm start off, share
	 * starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Background pass that makes the cache records agree with the files on disk and with the item
	 * the service is playing, then redraws the list if any record changed. The raw AsyncTask
	 * returns its answer boxed as a Boolean for onPostExecute.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Radio191009 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Stays false unless some record is rewritten; any rewrite sets it so onPostExecute
			// redraws the list.
			boolean recalculateNeeded = false;

			if (activity.playlist == null
					|| activity.audioCacheService == null)
				return new Boolean(recalculateNeeded);

			// With this off no file is checked, so fileExists stays false and every record marked
			// downloaded is unmarked.
			boolean deleteOnEmpty = CachePreferences.isCacheEnabled();
			boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

			///////////////////////////////////////////////////////////
			// With a service, its current item decides the playing
			// state; without one, only the file flags are checked.
			///////////////////////////////////////////////////////////

			if (activity.audioService != null)
			{
				// When the service plays a different playlist, no item here can be playing, so
				// each item is compared with an empty item instead.
				boolean samePlaylist = 
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = samePlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
				int count = activity.playlist.size();

				// Checking isCancelled per item lets onStop end a long pass early.
				for (int i = 0; i < count && !this.isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String address = item.uri;
					boolean isNowPlaying = item.isSameAs(currentItem);

					///////////////////////////////////////////////////////////
					// Clean up file flags
					///////////////////////////////////////////////////////////
					if (activity.audioCacheService.hasItem(address))
					{
						CacheItem cacheItem = activity.audioCacheService
								.getItem(address);
						// Example: a record marked downloaded whose local file was deleted gives
						// fileExists false, so the record is unmarked and the list is flagged for
						// a redraw.
						if (cacheItem.downloaded)
						{
							boolean fileExists = false;
							if (deleteOnEmpty)
							{
								if (activity.audioCacheService != null
										&& address != null
										&& address.length() > 0)
								{
									String path = activity.audioCacheService
											.getLocalPath(address);
									File file = new File(path);
									fileExists = file.exists();
								}
							}
							if (!fileExists)
							{
								activity.audioCacheService
										.setDownloaded(address, false);
								recalculateNeeded = true;
							}
						}
						CacheItem.CacheState state = cacheItem.state;

						///////////////////////////////////////////////////////////
						// Clean up status flags
						///////////////////////////////////////////////////////////
						if (autoQueue && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.audioCacheService.download(
										item.uri, false, false);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
						{
							// A record still marked playing or streaming for an item the service
							// is not playing is a leftover; it is reset to STOPPED and the rest of
							// this item's handling is skipped.
							if (!samePlaylist || !isNowPlaying)
							{
								activity.audioCacheService.setStatus(address,
										CacheItem.CacheState.STOPPED);
								recalculateNeeded = true;
								continue;
							}
						}
					}

					///////////////////////////////////////////////////////////
					// Apply the status reported by the service to the
					// item it is playing.
					///////////////////////////////////////////////////////////
					if (samePlaylist && isNowPlaying)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(address,
										CacheItem.CacheState.STREAMING);
								recalculateNeeded = true;
							}
							else
							{
								activity.audioCacheService.setStatus(address,
										CacheItem.CacheState.PLAYING);
								recalculateNeeded = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(address,
									CacheItem.CacheState.PAUSED);
							recalculateNeeded = true;
						}
					}
				}
			}
			else
			{
				// Without a playback service only the file check runs, and playing flags are left
				// untouched.
				int count = activity.playlist.size();

				for (int i = 0; i < count && !this.isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String address = item.uri;

					///////////////////////////////////////////////////////////
					// Clean up file flags
					///////////////////////////////////////////////////////////
					if (activity.audioCacheService.hasItem(address))
					{
						CacheItem cacheItem = activity.audioCacheService
								.getItem(address);
						if (cacheItem.downloaded)
						{
							boolean fileExists = false;
							if (deleteOnEmpty)
							{
								if (activity.audioCacheService != null
										&& address != null
										&& address.length() > 0)
								{
									String path = activity.audioCacheService
											.getLocalPath(address);
									File file = new File(path);
									fileExists = file.exists();
								}
							}
							if (!fileExists)
							{
								activity.audioCacheService
										.setDownloaded(address, false);
								recalculateNeeded = true;
							}
						}
					}
				}
			}
			return new Boolean(recalculateNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the list is redrawn only when a record changed, the pass was
			// not cancelled and the list view exists.
			Boolean recalculateNeeded = (Boolean) result;

			if (!isCancelled() && recalculateNeeded
					&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Common code for ringtone/notification/alarm
	private void checkPermissionAndSetRingtone(int type, int trackIndex)
	{
		// The request is stored first, so a permission result that arrives later can finish it. If
		// storage access is already granted, types 1, 2 and 3 set the ringtone, notification or
		// alarm sound straight away and the request is cleared.
		pendingType = type;
		pendingTrack = trackIndex;

		int status = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				///////////////////////////////////////////////////////////
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				///////////////////////////////////////////////////////////
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{

							@Override
							public final void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingType doubles as the request code, which
									// onRequestPermissionsResult maps back to the sound type.
									ActivityCompat.requestPermissions(
											Radio191009.this,
											new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;

								default:
									// Any button other than OK drops the stored request.
									pendingType = -1;
									pendingTrack = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the status directly.
				ActivityCompat.requestPermissions(this, new String[]
				{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
			case 1: // Set ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set notification sound
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Set alarm sound
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
	 * age in milliseconds; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long movieCacheTimeMillis)
	{
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.action.LOAD", null,
				Radio191009.this, Radio191009_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191009_playlist.json");
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS",
				movieCacheTimeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending lookup, so a recreated activity does not restart it.
	 */
	void clearTrackInfoDialog()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the
	 * top.
	 */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	void prepareTrackInfo()
	{
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Clearing the pending lookup first means onSaveInstanceState no longer records it. The
		// dialog work is posted so it runs on the UI thread whichever thread delivers the result.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Closes the progress dialog 3 before the info dialog 2 opens.
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// No result, or the empty result, shows only the item title and an empty
					// stream text, which makes onPrepareDialog hide the stream section.
					if (result == null || result == LoadResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String title = result.getSongTitle();
						if (title.length() > 0)
						{
							// Example: item title "Jazz" and song "Tune" give "Jazz", a blank
							// line, then "Tune"; an empty song title leaves just "Jazz".
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// An online value of 0 reads as offline; the following lines put listener
						// counts and bitrate into string resources, one per line.
						trackInfoShoutcast = (result.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog reuses the dialog once built; onPrepareDialog refills it from
					// these fields each time it is shown.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for a non-null uri that differs from lastHtml; while lastHtml is null any non-null
		// uri counts as new.
		return (html != null && !html.equals(lastHtml));
	}

	///////////////////////////////////////////////////////////
	// Brings a newly loaded playlist in line with the one the
	// service is playing and hands it to the service.
	///////////////////////////////////////////////////////////
	private void syncServicePlaylist(Playlist newList)
	{
		// Does nothing without a service or a new list.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				// If the service's list does not match ours, the new list may replace it only when
				// it is the same playlist; for a different playlist the service is left untouched.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					// Keep the service's current track selected in the new list.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem
							.areSame(serviceList.getItem(index),
									audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newList.indexOf(item);
							if (index == -1)
							{
								index = newList
										.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newList.playbackState = audioService.getState();
			}
			// Also reached when the service had no list at all, which then simply receives the new
			// one.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Utility class to process events from the PlaylistManger service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ("com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentName))
			{
				// Decided before playlist is replaced: the service is reloaded when it has no list
				// or holds the same playlist as the one about to be replaced.
				boolean serviceReloadNeeded = (audioService != null 
						&& (audioService.getPlaylist() == null 
						|| audioService
							.getPlaylist().isSamePlaylist(playlist))) ? true : false;
				// Repeat mode is reset to OFF on each load, while shuffle keeps the mode currently
				// in use.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio191009_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					// Writes the loaded list back through the manager.
					savePlaylist();

					if (serviceReloadNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service restarts the blinking time so the loaded screen matches the
					// pause state.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentName))
			{
				// No saved playlist was usable, so the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentName))
			{
				boolean serviceReloadNeeded = (audioService != null 
						&& (audioService.getPlaylist() == null 
						|| audioService
							.getPlaylist().isSamePlaylist(playlist))) ? true : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio191009_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					if (serviceReloadNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion has finished, so the refresh progress is hidden even when no playlist
				// came back.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.ERROR"
					.equals(intentName))
			{
				String s = intent
						.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					}
				}
			}
		}

	}

	/**
	 * Utility class to process events from the Ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();
			if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET"
					.equals(intentName))
			{
			}
			else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR"
					.equals(intentName))
			{
			}
		}
	}

	/**
	 * Utility class to process events from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Utility class to process events from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			// Broadcasts about another playlist are ignored, so playback started elsewhere does
			// not change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED"
					.equals(intentName))
			{
				String stateName = intent
						.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is absent or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Preparing shows the new title, the pause button and a steady 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Looked up again here because onStop clears the cached seek bar.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Blanks the title unless it already reads no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing refreshes title and time and restarts the one-second progress loop
					// through updatePlaybackUi.
					updatePlaybackUi();

					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and makes the elapsed time blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				}
				
				// The list is redrawn after each state change so its rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED"
					.equals(intentName))
			{
				// The time text is updated whether or not a seek bar exists.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentName))
			{
				String title = intent
						.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped a non-empty text is
				// replaced by an empty one, unless the status is null or already reads no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
							&& audioService
									.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText
									.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(intentName))
			{
				String message = intent
						.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Errors replace the title; a missing message leaves it unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191009_activity_title);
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
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the fixed key "material".
		return navigationHelper.isReachable(
				this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. If settings can now be written, the stored request
		// resumes at the storage step; otherwise it is dropped.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1
							&& pendingTrack != -1)
					{
						// App has permission to write settings, re-trigger the
						// permission check and set ringtone flow!
						checkPermissionAndSetRingtone(pendingType, pendingTrack);
					}
				}
				else
				{
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////
	// The system calls this to perform work when the user
	// clicks the button on the state controls.
	///////////////////////////////////////////////////////////
	@Override
	public void onClick(final View v)
	{
		// Clicks come from the play, pause and stop buttons wired in onCreate and from the
		// shuffle, repeat, previous and next views; other ids do nothing.
		if (v == null)
		{
			return;
		}
		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				// The service receives this playlist before playing, with the current index as the
				// track. Example: current index 4 starts track 4; without a playlist the index
				// sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio191009.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE",
						3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio191009.this, audioService.getClass());
				// Pause and stop go to the service whatever playlist it is playing.
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio191009.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// Previous and next go through the service only while it plays this playlist;
			// otherwise only the selected entry moves and nothing starts playing.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Radio191009.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						Radio191009.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, stores the choice and confirms it with a
			// toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode mode = (playlist != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position and the group id the action, as
		// onCreateTrackContextMenu builds them; an id of -1 or an unknown group goes to the
		// superclass.
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					// Writing system settings comes first; without it the user is sent to the
					// system screen and the flow resumes in onActivityResult.
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							// Shares the track's description as plain text with any app that
							// accepts ACTION_SEND.
							String s = buildNowPlayingText(item2);
							if (s.length() == 0)
							{
								s = getString(R.string.listening_to, ColorUtils.getAppName(this,
										accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						// Stored before showDialog so that onPrepareDialog for dialog 3 can start
						// the lookup for this item.
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			case 14: // Play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play stream
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					// Pause, stop and reset act on the service only when it plays this playlist
					// and the chosen row is its current track.
					boolean samePlaylist = (playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
									? true : false;
					if (samePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								Radio191009.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = (playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
									? true : false;
					if (samePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								Radio191009.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Reset progress
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = (playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
									? true : false;
					boolean refreshNeeded = false;
					if (samePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Resetting the current track also zeroes its stored progress; for any
						// other row only the stored progress is zeroed, and only when the cache
						// service is bound.
						audioService.reset();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
						}
						refreshNeeded = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
							refreshNeeded = true;
						}
					}
					if (refreshNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cached file
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						if (audioCacheService != null)
						{
							// With the cache service bound the call is direct; otherwise an intent
							// starts the service to delete by uri.
							audioCacheService
									.deleteCachedFile(item2.uri);
						}
						else
						{
							// Call the activity service cache to handle this
							// request.
							Intent intent = new Intent("com.mivorio.dev622020.app682037" + ".AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev622020.app682037" + ".extra.FROM_URI",
									item2.uri);
							startService(intent);
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						// Live streams and items that are not downloadable are skipped without a
						// message.
						if (item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
										item2.uri, false, false);
							}
							else
							{
								// Call the activity service cache to handle
								// this request.
								Intent intent = new Intent("com.mivorio.dev622020.app682037" + ".AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev622020.app682037" + ".extra.FROM_URI",
										item2.uri);
								intent.putExtra(
										"com.mivorio.dev622020.app682037" + ".extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						if (item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// The last argument is true here and false for a plain download,
								// matching the AUTOPLAY extra of the intent path.
								audioCacheService.download(
										item2.uri, false, true);
							}
							else
							{
								// Call the activity service cache to handle
								// this request.
								Intent intent = new Intent("com.mivorio.dev622020.app682037" + ".AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev622020.app682037" + ".extra.FROM_URI",
										item2.uri);
								intent.putExtra(
										"com.mivorio.dev622020.app682037" + ".extra.AUTOPLAY",
										true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null)
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							audioCacheService
									.cancelDownload(item2.uri);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle instanceState)
	{
		super.onCreate(instanceState);
		
		setToolbarTitle(R.string.Radio191009_activity_title);
		
		// Inflates the radio controls into the stub before the buttons are looked up; -1 is
		// View.NO_ID, so the inflated layout keeps its own root id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			View v = stub.inflate();

			// Hide the stub if nothing was inflated
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean showTrackInfo = false;

		// Restores dialog texts, status, refresh state and any interrupted lookup; a saved
		// pendingItem also makes the load below ask for a fresh playlist.
		if (instanceState != null)
		{
			showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
			lastHtml = instanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) instanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showTrackInfo = true;
			}
			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

			statusText = instanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = instanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = instanceState
					.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is idle, an expandable playlist is loaded through it; otherwise the
		// playlist is built at once from the resource arrays.
		if (!Radio191009_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = (Playlist.isExpandable(this,
					R.array.Radio191009_track_types, R.array.Radio191009_track_files));
			if (playlistExpandable)
			{
				// Example: with no info dialog involved the age limit is 24 * 60 * 60 * 1000 =
				// 86,400,000 ms; otherwise 0.
				needRefreshAction = true;
				// Reload at once while track info is pending, else accept a day-old playlist
				loadPlaylist((!showingTrackInfo && !showTrackInfo)
						? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Built synchronously; getPlaylistMode falls back to SEQUENTIAL here, since
				// neither a playlist nor a service exists yet on a fresh start.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Radio191009/radio_playlist_682037_622020_191009";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio191009_track_files,
						R.array.Radio191009_track_titles,
						R.array.Radio191009_track_descriptions,
						R.array.Radio191009_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy and its broadcast will deliver the list; a fresh start
			// still has to know whether the refresh entry belongs in the menu.
			if (instanceState == null)
			{
				playlistExpandable = (Playlist.isExpandable(this,
						R.array.Radio191009_track_types, R.array.Radio191009_track_files));
				needRefreshAction = playlistExpandable;
			}
			if (Radio191009_PlaylistManager.isExpanding(this))
			{
				// Before the menu exists this only sets startProgressPending, which
				// onCreateOptionsMenu replays.
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		///////////////////////////////////////////////////////////
		// Add the ad to the activity
		///////////////////////////////////////////////////////////
		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (disp != null)
		{
			// The rotation is read from the default display of the window manager.
			lastRotation = disp.getRotation();
		}

		// -1 takes the colors from the toolbar theme
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Dialog 3 is the indeterminate progress shown while a lookup runs; dialog 2 shows the
		// collected info.
		switch (id)
		{
		case 3: // Getting track info
		{
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds it afresh.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		case 2: // Track info
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Closing clears the flag that onPrepareDialog and onSaveInstanceState
							// check.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create the menu based on XML.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			///////////////////////////////////////////////////////////
			// Remove it from the menu
			///////////////////////////////////////////////////////////
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only while needed, and a progress request made before the menu
		// existed is replayed now that the item is there.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any outstanding lookup and stops the blinker once the activity is destroyed.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.share:
			String s = "";
			// Shares the service's now-playing text plus the uri when the item shows it; without a
			// service track it uses the playlist's current item, and as a last resort the app
			// name.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					s = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl())
				{
					if (s.length() > 0)
					{
						s = s + " ";
					}
					s += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item2 = playlist.getCurrentItem();
				s = buildNowPlayingText(item2);
			}
			if (s.length() == 0)
			{
				s = getString(R.string.listening_to, ColorUtils.getAppName(this,
						accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio191009.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// The list position is saved before expansion replaces the playlist.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle choices are reported as unhandled, so the superclass also receives them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				// Without a playlist, repeat choices are left to the superclass.
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Radio191009.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves list position, playback state and current track each time the screen leaves the
		// foreground.
		savePosition();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its text is non-empty, so one layout serves both streams and files.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View headingView, lineView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				//////////////////////////////////////////////
				// Artist
				//////////////////////////////////////////////
				headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				lineView = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				//////////////////////////////////////////////
				// Album
				//////////////////////////////////////////////
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				//////////////////////////////////////////////
				// Year
				//////////////////////////////////////////////
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				//////////////////////////////////////////////
				// Shoutcast
				//////////////////////////////////////////////
				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				//////////////////////////////////////////////
				// Description
				//////////////////////////////////////////////
				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the text's height is
						// known; it reapplies trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Starts the lookup for pendingItem: stream info for live streams, otherwise metadata
			// from an asset or a file; each listener reports back to this activity.
			AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A uri equal to lastHtml skips the stream lookup and opens the info dialog
					// from the item alone.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						Radio191009TrackLoadListener listener = new Radio191009TrackLoadListener(
								this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(
								listener);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					Radio191009TrackInfoListener listener = new Radio191009TrackInfoListener(
							Radio191009.this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							// Assets sit under the playlist folder when it has one. Example:
							// folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							String filename = item.uri;
							if (folder != null && !folder.equals(""))
							{
								filename = folder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(
										new Radio191009TrackInfoRunnable(
												Radio191009.this, item));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (uiHandler != null)
			{
				// Without a pending item a toast runnable is posted instead of a lookup.
				uiHandler.post(new Radio191009ToastRunnable(Radio191009.this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types sent by checkPermissionAndSetRingtone, and the
		// stored track is the one set; the pending request is cleared afterwards in every case.
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Returning to the screen with an expandable playlist refreshes the ad, then an EXPANDED
		// status triggers a new expansion and a SAVED one reloads the file with a one-day age
		// limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio191009_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded for the configuration change, and reset in the next onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a lookup still in progress is saved, so a recreated activity knows to resume it.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise it is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		///////////////////////////////////////////////////////////
		// Get mode to use
		///////////////////////////////////////////////////////////
		playerType = PodcastPreferences.getPlayMode(this);

		// If the service has not yet been bound...
		if (!serviceBound && !serviceBinding)
		{
			// Request binding, indicating that a call to onServiceConnected is
			// expected when the service is available.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev622020.app682037.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE",
					3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately, with its own connection and flag.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		///////////////////////////////////////////////////////////
		// Prepare for service broadcasts
		///////////////////////////////////////////////////////////
		if (audioServiceReceiver == null)
		{
			// Receivers live only between onStart and onStop, so broadcasts update the screen only
			// while it is visible.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		///////////////////////////////////////////////////////////
		// Prepare for ringtone events
		///////////////////////////////////////////////////////////
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		///////////////////////////////////////////////////////////
		// Prepare for playlist manager broadcasts
		///////////////////////////////////////////////////////////
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction(
							"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Updates the controls if the playback service is already connected from an earlier start.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it, then
		// releases what onStart acquired.
		if (playlistExpandable
				&& !Radio191009_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling and clearing the reconciliation lets refreshCache run it again after the next
		// start.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// -1 means no swatch color; the controls keep their background but are still re-tinted
		// with the body text color.
		if (color != -1)
		{
			this.toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onTrackSelected(final int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
	{
		///////////////////////////////////////////////////////////
		// Customize the header if we have the track with a title.
		///////////////////////////////////////////////////////////
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			///////////////////////////////////////////////////////////
			// Add items to the context menu in the order desired...
			///////////////////////////////////////////////////////////
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", with
		// the uri appended when the item shows it; an item without a title falls back to its uri,
		// and the result is wrapped in the listening_to string.
		String title = "";

		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumOK = (album != null && album
						.length() > 0) ? true : false;
				boolean artistOK = (artist != null && artist
						.length() > 0) ? true : false;
				boolean yearOK = (year != null && year
						.length() > 0) ? true : false;

				String details = "";
				if (albumOK || artistOK || yearOK)
				{
					details = title + " (";
					if (albumOK)
					{
						details += album;
						if (artistOK)
						{
							details += ", " + artist;
						}
						if (yearOK)
						{
							details += ", " + year;
						}
					}
					else if (artistOK)
					{
						details += artist;

						if (yearOK)
						{
							details += ", " + year;
						}
					}
					else if (yearOK)
					{
						details += year;
					}
					details += ")";
					title = details;
				}
				if (item.showsUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				title = item.uri;
			}
			else
			{
				title = "";
			}
		}
		return getString(R.string.listening_to, title);
	}

	///////////////////////////////////////////////////////////
	// Asks the user to allow writing system settings
	// Common code for ringtone/notification/alarm
	///////////////////////////////////////////////////////////
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// Stores the request, and on OK opens the system write-settings screen for this package
		// with request code 50, which onActivityResult handles.
		pendingType = type;
		pendingTrack = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dlg, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse("package:com.mivorio.dev622020.app682037"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	///////////////////////////////////////////////////////////
	// A handy way to show a simple notification
	///////////////////////////////////////////////////////////
	private void showToast(String note)
	{
		// Null or empty notes are ignored.
		if (note != null && note.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Radio191009.this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(note);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Looked up lazily because the view exists only once the controls are inflated; without it
		// the call does nothing.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void applyToolbarTheme(int color)
	{
		// -1 takes the color from the toolbar theme swatch and keeps the previous color when no
		// theme attribute is set; any other value is used as given.
		if (color == -1)
		{
			///////////////////////////////////////////////////////////
			// If the color is -1, take the body color from the
			// toolbar theme attribute when one is set.
			///////////////////////////////////////////////////////////
			int theme = ThemeUtils.resolveAttr(
					this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarBaseColor = ThemeUtils
						.getColor(ThemeUtils.getSwatch(this, theme));
			}
		}
		else
		{
			toolbarBaseColor = color;
		}

		toolbarTextColor = toolbarBaseColor;
		// The text color is derived from the theme swatch against the base color; play, pause,
		// stop, title and time below are tinted with the base color.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this,
					theme), toolbarBaseColor);
		}

		ImageView option = (ImageView) findViewById(R.id.play);
		if (option != null)
		{
			option.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
		option = (ImageView) findViewById(R.id.pause);
		if (option != null)
		{
			option.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarBaseColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarBaseColor);
		}
		option = (ImageView) findViewById(R.id.stop);
		if (option != null)
		{
			option.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int trackIndex, int type)
	{
		// Needs mounted external storage, a playlist and a valid index. Live streams are refused,
		// and so is a ringtone on a device without a phone radio; otherwise SetRingtoneService
		// receives item, folder and type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Now we can check for WiFi only
						if (!hasTelephony()
								&& type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(Radio191009.this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is remembered even when the view is missing, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Plays a track of the playlist by handing the playlist to the
	 * AudioService and asking it to start the track at the given index.
	 * Binds to the service if it is not bound yet.
	 * @param index of track in the current playlist
	 */
	private void playTrack(int index)
	{
		// The item comes from the adapter at the same index. Without it or without a service
		// nothing starts, although the playlist's current index has already moved.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Set the playlist so that it is loaded in the AudioService
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio191009.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch and set the title again.
			trackTitleView = null;
			// When not yet bound, the play intent is reused to bind, and onServiceConnected then
			// updates the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean status = true;
		// Before API 23 there is no runtime check, so it reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			status = Settings.System.canWrite(this);
		}
		return status;
	}

	private String getRingtoneTypeName(int type)
	{
		String label;
		// Any type other than ringtone, notification or alarm throws.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		String s = "Radio";
		return s.toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Hands the manager a playlist built only from path and modes, plus the resource array ids
		// to expand from; it saves after expanding and answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio191009_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio191009/radio_playlist_682037_622020_191009";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio191009_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio191009_track_files);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio191009_track_titles);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio191009_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio191009_track_types);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191009_playlist.json");
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	private void refreshList()
	{
		// Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the list
		// position saved by savePosition.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_radio191009));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending refresh starts track 0 when the service is stopped, or paused on another
		// playlist, and is then cleared either way.
		if (refreshPending && playlist != null && audioService != null)
		{
			boolean samePlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist()) ? true : false;
			if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
			refreshPending = false;
		}

	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Prefers the playlist's mode, then the service's, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	///////////////////////////////////////////////////////////
	// Saves list position and playback state of the playlist
	///////////////////////////////////////////////////////////
	private void savePosition()
	{
		// A position of -1 (no fully visible row) is stored as 0; commit writes the preferences
		// synchronously.
		if (layoutManager != null)
		{
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound and holds the same playlist as this screen.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
	}

	private boolean hasTelephony()
	{
		// Reports true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE.
		boolean status = true;
		TelephonyManager tmg = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tmg != null)
		{
			int type = tmg.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
			{
				status = false;
			}
		}
		return status;
	}

	private void showRefreshItem()
	{
		// Without the menu item yet, the request is remembered in startProgressPending.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	///////////////////////////////////////////////////////////
	// Shows title, position and play/pause state of the
	// service when it plays this playlist.
	///////////////////////////////////////////////////////////
	private void updatePlaybackUi()
	{
		// Does nothing unless the service plays this playlist. The title is set only when no title
		// view was cached, and the one-second progress loop starts only while playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows pause only while this playlist is playing and play otherwise, so the two buttons
		// are not visible together.
		boolean actuallyPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (actuallyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (actuallyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	///////////////////////////////////////////////////////////
	// Call this from onStop to save the playlist so that it
	// can be restarted or recovered if app quits entirely.
	///////////////////////////////////////////////////////////
	private void savePlaylist()
	{
		// The playlist reaches the manager through the static setCurrentPlaylist, not through the
		// intent.
		Intent intent = new Intent(
				"com.mivorio.dev622020.app682037.Radio191009.PlaylistManager.action.SAVE", null,
				this, Radio191009_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
				"Radio191009_playlist.json");
		Radio191009_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setRepeatMode(Playlist.RepeatMode value, String message)
	{
		// Applies the mode to service and playlist, and stores its name under REPEAT_MODE; a null
		// or empty message shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(value);
		}
		if (playlist != null)
		{
			playlist.repeatMode = value;
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev622020.app682037" + ".AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode value, String message)
	{
		// Also updates the service's playlist, which may be the same object as this one, and
		// stores the mode under PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = value;
		}
		Playlist backup = (audioService != null) ? audioService.getPlaylist() : null;
		if (backup != null)
		{
			backup.shuffleMode = value;
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev622020.app682037" + ".AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, clickListener)
				.setNegativeButton(R.string.button_cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}
}
