/*
 * Shows a list of radio tracks, plays them through a bound AudioService and keeps the records of a
 * bound AudioCacheService in step with what is playing. The playlist is built from array resources
 * in onCreate or, when expandable, loaded or expanded by Radio191004_PlaylistManager, which
 * returns results as broadcasts and hands the list over through its static current playlist.
 * onStart binds both services and registers three receivers; onStop undoes all of it. Once both
 * services are connected, refreshCache runs a CacheSyncTask in the background. Player broadcasts
 * and a once-a-second poll update the title, time text and play/pause buttons.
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

/**
 * The activity is its own listener for the control buttons and for the adapter's track click and
 * context menu callbacks. refreshTrackList passes this three times when it builds the
 * PlaylistAdapter, so those callbacks come back here.
 */
public class Radio191004 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

  /**
   * Does the cache bookkeeping off the UI thread. It walks every playlist track, fixes cache
   * records whose files are gone, queues downloads and sets the PLAYING, STREAMING, PAUSED or
   * STOPPED status from the player. It reports in a Boolean whether any record changed. The
   * activity field must be set before execute, as refreshCache does, because every step reads
   * through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio191004 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      // Set to true by any write to the cache service, so the list is redrawn only when a row's
      // state may have changed.
      boolean updated = false;

      // Both a playlist and a bound cache service are needed. Otherwise no track is checked and
      // the task returns false.
      if (activity.playlist != null && activity.cacheService != null) {
        // Both preferences are read once per run, so a change made while the loop runs takes
        // effect on the next sync.
        boolean deleteLocal = (CachePreferences.isCacheEnabled());
        boolean autoDownload = (CachePreferences.isAutoDownloadEnabled());

        if (activity.audioService != null) {
          // The current track comes from the service only when it plays this screen's playlist.
          // Otherwise it is AudioItem.empty(), and the status update further down is skipped
          // because playingPlaylist is false.
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = playingPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          // The size is read once. The loop also stops early once onStop's cancel(true) marks the
          // task cancelled.
          final int cacheTrackCount = activity.playlist.size();
          for (int ti = 0; (ti < cacheTrackCount) && !isCancelled(); ++ti) {
            final AudioItem cacheTrack = activity.playlist.getItem(ti);
            if (cacheTrack != null) {
              final String trackFile = cacheTrack.uri;
              final boolean isCurrentTrack = cacheTrack.isSameAs(currentTrack);

              // See if we need to delete or download this row
              if (activity.cacheService.hasItem(trackFile)) {
                final CacheItem trackItem = activity.cacheService.getItem(trackFile);
                if (trackItem.downloaded) {
                  // This is true only when the cache preference is on, the uri is non-empty and
                  // the local file is present. With the preference off it is false for every
                  // track, so each downloaded record has its downloaded flag cleared.
                  boolean fileExists = (
                      deleteLocal &&
                          activity.cacheService != null &&
                          trackFile != null &&
                          trackFile.length() > 0 &&
                          new File(activity.cacheService.getLocalPath(trackFile)).exists());
                  if (!fileExists) {
                    // If the file is missing, clear the downloaded flag
                    activity.cacheService.setDownloaded(trackFile, false);
                    updated = true;
                  }
                }

                // The state is read from the record fetched above, before any setStatus call in
                // this pass, so statuses written below are not seen again until the next run.
                final CacheItem.CacheState trackStatus = trackItem.state;
                // A QUEUED record starts a download only with auto-download on and a downloadable
                // track that is not a live stream. It uses the same flags as the context menu's
                // cache-without-play item. The else branch is not checked for such a record, so a
                // QUEUED row never reaches the STOPPED step.
                if (autoDownload && (trackStatus == CacheItem.CacheState.QUEUED)) {
                  if (cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
                    activity.cacheService.download(cacheTrack.uri, false, false);
                  }
                } else if ((trackStatus == CacheItem.CacheState.PLAYING ||
                    trackStatus == CacheItem.CacheState.STREAMING) &&
                    (!playingPlaylist || !isCurrentTrack)) {
                  // A row still marked PLAYING or STREAMING that is not the service's current
                  // track of this list is marked STOPPED. For example, with track 3 still marked
                  // PLAYING while the service plays track 4, track 3 becomes STOPPED.
                  activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }

              // See if we need to update PLAYING or STREAMING status
              if (playingPlaylist && isCurrentTrack) {
                // For the service's current track, the status mirrors the player: STREAMING or
                // PLAYING while playing, PAUSED while paused, and nothing in any other state. This
                // runs whether or not the track has a cache record.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STREAMING);
                    updated = true;
                  } else {
                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.PLAYING);
                    updated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // This branch is reached when audioService is null by the time the work starts. Here
          // only missing files are checked, and statuses are left as they are.
          final int cacheTrackCount = activity.playlist.size();
          for (int ti = 0; (ti < cacheTrackCount) && !isCancelled(); ++ti) {
            final AudioItem cacheTrack = activity.playlist.getItem(ti);
            if (cacheTrack != null) {
              final String trackFile = cacheTrack.uri;
              if (activity.cacheService.hasItem(trackFile)) {
                final CacheItem trackItem = activity.cacheService.getItem(trackFile);
                if (trackItem.downloaded) {
                  boolean fileExists = (
                      deleteLocal &&
                          activity.cacheService != null &&
                          trackFile != null &&
                          trackFile.length() > 0 &&
                          new File(activity.cacheService.getLocalPath(trackFile)).exists());
                  if (!fileExists) {
                    activity.cacheService.setDownloaded(trackFile, false);
                    updated = true;
                  }
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // The result is boxed so it can travel through the raw AsyncTask as an Object and be unboxed
      // in onPostExecute.
      return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a non-null Boolean on every path, so the unboxing here cannot meet
      // null.
      boolean updated = (Boolean)result;
      // The list is not redrawn after a cancel or when nothing changed. notifyDataSetChanged
      // redraws all rows because any row's status may have moved.
      if (!isCancelled() &&
          updated &&
          activity.recyclerView != null) {
        final RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Receives player broadcasts registered in onStart. Every broadcast is ignored unless the
   * service is playing this activity's playlist, so playback started from another list leaves this
   * screen's title, time and buttons alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // isPlayingPlaylist also requires a bound service, so the cases below may read audioService,
      // although some still check it for null.
      if (isPlayingPlaylist()) {

        if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
          intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);

          // valueOf needs the STATE extra to hold the exact name of a PlaybackState constant. A
          // missing extra throws NullPointerException and an unknown name throws
          // IllegalArgumentException, both out of onReceive.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Stopped:
              // The seek bar is looked up lazily and may be absent from this layout, so every use
              // below is null-checked.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              // A stop during a pause blink could leave the time text hidden. Stopping the timer
              // and forcing VISIBLE prevents that. Preparing and Playing do the same.
              if (blinkTimer != null && timeCurrent != null) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
              }
              // The title is cleared unless it already shows the no-track text, so that message
              // stays on screen after a stop.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;

            // While the next track loads, the title shows the service's now-playing text and the
            // pause button is shown. The time is reset to 0:00.
            case Preparing:
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              // Passing true shows pause and hides play, because this branch already knows the
              // list is the service's list.
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrent != null) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;

            case Playing:
              supportsSeekBar();
              supportsTimeDisplay();
              // updateNowPlaying refreshes the time and starts the once-a-second poll in
              // progressUpdater while the service is playing.
              updateNowPlaying();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrent != null) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
              }
              break;

            // A paused player blinks the time text through blinkTimer until a Stopped, Preparing
            // or Playing broadcast stops it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            default:
              break;
          }
          // Every state change redraws all rows so their play-state indicators follow the player.
          // recyclerView is set in onCreate, before any receiver is registered.
          final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
          // Is there a seekbar in this layout?
          if (seekBar != null) {
            // The position defaults to 0 when the extra is missing. The same value drives both the
            // bar and the formatted time.
            final int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            // Without a seek bar only the time text is updated, with the same formatting as above.
            supportsTimeDisplay();
            final int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          supportsNowPlayingText();
          String nowPlaying = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
          // Missing or empty text falls back to the no-track string. Non-empty text is blanked
          // when the service is stopped and the title is not already no-track, which matches the
          // Stopped case, so a stopped player shows no stale title.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else {
            if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
          setTitleText(nowPlaying);
        } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
          // An error message replaces the title. A broadcast without the extra leaves the title as
          // it was.
          final String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      shouldAutoPlay();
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
   * Handles replies from the playlist manager. LOADED and EXPANDED install the manager's current
   * playlist, NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING
   * stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before playlist is replaced, so it compares the service's list with the
        // previous playlist. It is true when the service has no playlist or is already playing
        // this screen's old list, and then the new list is handed straight to the service below.
        boolean autoplay = (audioService != null) &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

        // currentShuffleMode is read while playlist still points at the old list, so its shuffle
        // mode carries over to the loaded one. Repeat is always reset to OFF.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // The manager hands over its result through a static field, so a null here means nothing
        // to install, and the rest of the branch is skipped.
        Playlist loaded = Radio191004_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist keeps the service's current track current in the new list and
          // copies the play state. It is called after the field is set because it compares the
          // service list with playlist.
          syncServicePlaylist(playlist);

          refreshTrackList();
          // The loaded list, now with this screen's shuffle and repeat modes, is written back to
          // the playlist file through the manager's SAVE action.
          savePlaylist();

          if (autoplay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          supportsSeekBar();
          supportsTimeDisplay();
          updateNowPlaying();
          // A list loaded while the service is paused on it resumes the time blink, as the Paused
          // broadcast would.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
          shouldAutoPlay();
        }
      } else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be used, the list is rebuilt from the track resources.
        // expandPlaylist asks the manager to save after expanding, so the next load can find the
        // file.
        expandPlaylist();
      } else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // See if audio service should be told the audio list changed
        boolean autoplay = (audioService != null) &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        // This is the same install sequence as PLAYLIST_LOADED, but without savePlaylist, because
        // the expansion request already asks the manager to save, and without the now-playing
        // refresh.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loaded = Radio191004_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // refreshTrackList swaps the adapter's list and may start the first track when
          // autoPlayPending is set.
          refreshTrackList();

          if (autoplay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          shouldAutoPlay();
        }

        // The spinner stops whether or not the manager had a playlist to hand over.
        stopRefreshSpin();
      } else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is optional. Without it the error is ignored.
        final String statusName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING
          // stops the spinner, and other errors leave it running.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * The playlist file name is passed to the manager for load, expand and save. The cache file name
   * is given to the cache service when it connects.
   */
  private static final String FILE_LEVEL_PLAYLIST = "Radio191004_playlist.json";
  private static final String FILE_LEVEL_AUDIO_CACHE = "Radio191004_cache.dat";

  /**
   * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
   * STATE_GETTING_TRACK_INFO holds the pending item as a Parcelable, and the rest hold strings,
   * booleans or the scroll offset.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_BAD_HTML = "LastBad7Html";
  private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  // Context menu groups
  private static final int GROUP_RINGTONE = 1;
  /**
   * The group id picks the action in onContextItemSelected, and the item id carries the track
   * index, so one menu item needs no other lookup.
   */
  private static final int GROUP_NOTIFICATION = 2;
  private static final int GROUP_ALARM = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_INFO = 6;
  private static final int GROUP_CACHE = 11;
  private static final int GROUP_CACHE_NOPLAY = 12;
  private static final int GROUP_CACHE_CANCEL = 13;
  private static final int GROUP_CACHE_PLAY = 14;
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_CACHE_PAUSE = 16;
  private static final int GROUP_CACHE_STOP = 17;
  private static final int GROUP_CACHE_RESTART = 18;
  private static final int GROUP_CACHE_DELETE = 19;

  // Permission request codes
  private static final int PERMISSION_SET_RINGTONE = 1;
  /**
   * These codes go to requestPermissions, are matched in onRequestPermissionsResult and are
   * switched on in saveWithPermission's granted branch as literal 1, 2 and 3.
   */
  private static final int PERMISSION_SET_NOTIFICATION = 2;
  private static final int PERMISSION_SET_ALARM = 3;

  /**
   * Set by cacheConnection and null until then. cacheBound tells onStop whether to unbind and
   * onStart whether to bind again.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * A non-null task means a sync has started. refreshCache starts one only when this is null, and
   * only onStop cancels and clears it, so at most one sync runs per start-to-stop cycle.
   */
  private Radio191004.CacheSyncTask cacheSyncTask;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedInstance;

  /**
   * When true, the first track is played once both the list and the service are ready, either in
   * refreshTrackList or in playbackConnection. onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity can
   * rerun the fetch when the progress dialog is prepared again.
   */
  AudioItem pendingTrackItem;
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Compared with a live stream's uri in isNewBadHtml. When they are equal, the stream info fetch
   * is skipped and the dialog opens with an empty result. volatile makes a write from another
   * thread visible here.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it with
   * interruption and clear it.
   */
  Cancelable trackInfoTask;
  boolean showingTrackInfo;
  private String statusText;
  /**
   * Remembers a spinner request made before the refresh menu item exists. onCreateOptionsMenu
   * starts the spin once the item is found. It is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh menu item is kept in onCreateOptionsMenu. onCreate sets it for
   * expandable playlists.
   */
  private boolean needRefresh;
  private MenuItem refreshItem;
  private boolean playlistExpandable;

  /**
   * Replaced by the manager's list on load or expand, and by the service's own list object in
   * playbackConnection when both hold the same tracks.
   */
  private Playlist playlist;
  private PlaybackTimer pendingLoad;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved. onCreate fills it from ColorUtils, and the share fallback passes it
   * when naming the app.
   */
  int accentColor = -1;

  /**
   * -1 means no pending request. The type field holds the track index given to saveWithPermission
   * or requestWriteSettingsPermission, and both fields are read again after the system answers.
   */
  private int pendingPermissionCode = -1;
  private int pendingPermissionType = -1;

  private static boolean firstLaunch = true;
  /**
   * Refreshed from PodcastPreferences at each onStart.
   */
  private PlayerType preferredMode = PlayerType.STREAM;

  private static MivorioActivity.ActivityNavigationHelper navigationHelper =
      new MivorioActivity.ActivityNavigationHelper();
  /**
   * A single Toast is reused so a new shuffle or repeat message replaces the one on screen instead
   * of queueing behind it.
   */
  private Toast toast = null;
  private int themeColor = -536870913;
  private int resolvedThemeColor = -536870913;

  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * serviceBinding stops onStart from binding twice while a bind is outstanding. It is cleared
   * only in onStop together with serviceBound, and playTrack sets it when it binds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both adding the context menu item and acting on it. With these values, among
   * the four only share is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;

  /**
   * Flipped on every blinkTimer tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with no Looper argument on the thread that builds the activity, so runnables posted
   * here run on the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate, or -1 when no display is available.
   */
  private int lastRotation = -1;

  // Fixed switches of this player layout
  private static boolean supportsSeekBar() {
    return false;
  }

  private static boolean supportsTimeDisplay() {
    return true;
  }

  private static boolean supportsNowPlayingText() {
    return true;
  }

  /**
   * Fixed at false, so every setAutoStart(shouldAutoPlay()) call passes false.
   */
  private static boolean shouldAutoPlay() {
    return false;
  }

  /**
   * Builds the share text for a track: the title followed by whichever of artist, album and year
   * are present in parentheses, then the uri when the track shows its URL. All of it goes into the
   * listening_to format string.
   */
  private String describeTrack(AudioItem track) {
    String result = "";

    // A null track skips everything and formats the string with an empty description.
    if (track != null) {
      if (track.title != null && track.title.length() > 0) {
        result = track.title;

        final String artist = track.artist;
        final String album = track.album;
        final String year = track.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // For example, title Song, artist A, no album and year 1999 gives "Song (A, 1999)". Album
        // B with year 1999 and no artist gives "Song (B, 1999)". With none of the three, the
        // parentheses are left out.
        if (hasArtist || hasAlbum || hasYear) {
          String detail = result + " (";
          if (hasArtist) {
            detail += artist;
            if (hasAlbum) {
              detail += ", " + album;
            }
            if (hasYear) {
              detail += ", " + year;
            }
          } else {
            if (hasAlbum) {
              detail += album;
              if (hasYear) {
                detail += ", " + year;
              }
            } else {
              if (hasYear) {
                detail += year;
              }
            }
          }
          result = detail + ")";
        }

        // When the title is present and the track shows its URL, the uri follows after one space,
        // as in "Song (A) " plus the uri.
        if (track.showsUrl()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += track.uri;
        }
      } else {
        // Without a title only the uri is used, or nothing when the uri is null or empty.
        result = track.uri != null && track.uri.length() > 0
            ? track.uri
            : "";
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Second step of setting a ringtone, notification or alarm sound. The request is remembered, and
   * then either a rationale dialog is shown, storage permission is requested, or, with permission
   * already held, setMediaAs runs at once and the pending values are cleared.
   * onRequestPermissionsResult finishes the asynchronous paths.
   */
  private void saveWithPermission(int requestCode, final int trackIndex) {
    pendingPermissionCode = requestCode;
    pendingPermissionType = trackIndex;

    if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)) {

      // Should we show an explanation?
      boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // The rationale is shown only when the system says so, typically after an earlier denial.
      if (shouldShow) {
        // Show an explanation to the user; the permission is requested once the user agrees.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored code is used because this listener runs later.
                    // onRequestPermissionsResult then reads the stored track index.
                    ActivityCompat.requestPermissions(Radio191004.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionCode);
                    break;

                  default:
                    // The Cancel button also reaches this listener, through showConfirmDialog, and
                    // lands here with BUTTON_NEGATIVE, dropping the pending request.
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
              }
            }
        );

      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Permission is granted, fulfill the pending request
      switch (requestCode) {
        // The literal cases equal PERMISSION_SET_RINGTONE, _NOTIFICATION and _ALARM. Any other
        // code sets nothing but still clears the pending values.
        case 1:
          setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // The pending values are cleared so a later onActivityResult or permission result cannot
      // repeat the action.
      pendingPermissionCode = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the playlist file, passing the maximum age in
   * milliseconds. onCreate passes 86,400,000, which is 24 × 60 × 60 × 1000 or one day, or 0 when
   * track info is being restored. onRestart passes one day. The reply arrives as a LOADED or
   * NOT_LOADED broadcast in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.LOAD", null,
        this, Radio191004_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", FILE_LEVEL_PLAYLIST);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Receives fetched info for a track. The fetch state is cleared at once so a later cancel has
   * nothing to cancel. The dialog switch is posted to the handler so it runs on the main thread:
   * the progress dialog is removed, the fields are filled, the scroll offset is reset to the top
   * and the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // handler is a final field initialised at construction, so this branch is always taken.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_FETCH);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Shows play or pause as the service's state is now, after a track-info callback.
   */
  void resetPlaybackButtons() {
    updatePlayPauseButtons(audioService != null && audioService.isPlaying());
  }

  /**
   * A result equal to LoadResult.empty() is treated like null and leaves the stream section empty.
   * Artist, album and year are always blanked, so those sections stay hidden in the dialog.
   * Example title with a song: item title, two line separators, then the song title.
   */
  private void fillTrackInfo(AudioItem item, LoadResult info) {
    if (info != null && info != LoadResult.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Five lines joined by the platform line separator: online or offline, current and unique
      // listeners, peak listeners, max listeners and bitrate.
      trackInfoShoutcast =
          (info.online != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)) +
              lineSeparator +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
              lineSeparator +
              getString(R.string.metadata_peak_listeners, info.peakListeners) +
              lineSeparator +
              getString(R.string.metadata_max_listeners, info.maxListeners) +
              lineSeparator +
              getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description always comes from the item, so it shows even when no stream info was
    // fetched.
    trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to this screen's list and to the service's list, which may be the same
   * object, and stores its name under PLAYLIST_MODE. commit writes synchronously. The menu items
   * pass a null message, so only the shuffle button shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    // This file is shared by name with any other code using it, unlike getPreferences, which
    // savePlaybackState uses per activity.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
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
   * Repeat goes through the service's setter but straight into this screen's list field, and is
   * stored under REPEAT_MODE. A toast is shown only for a non-empty message, which only the repeat
   * button passes.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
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
   * Null or empty messages show nothing. The Toast is created once with empty text and then
   * retargeted.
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
   * Both buttons report to okListener, which tells them apart by the button constant:
   * BUTTON_POSITIVE acts, and BUTTON_NEGATIVE reaches the listener's default branch. Back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.button_ok, okListener)
        .setNegativeButton(R.string.button_cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * True shows pause and hides play, but only when this screen's list is the one the service
   * holds. For any other list play stays visible whatever is passed. Buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean bothVisible) {
    boolean playerEnabled = bothVisible && isPlayingPlaylist();
    // Toggle play/pause buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playerEnabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playerEnabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null uri that differs from the last stored one. While lastBadHtml is null, any
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step when the app may not change system settings. Confirming opens the system
   * write-settings screen for this package with request code 50, and onActivityResult resumes with
   * saveWithPermission. Declining or cancelling drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
    this.pendingPermissionCode = requestCode;
    this.pendingPermissionType = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                // The package: data narrows the settings screen to this app.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                Radio191004.this.startActivityForResult(intent, 50);
                break;

              default:
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
          }
        }
    );
  }

  /**
   * Hands a new playlist to the service while keeping its current track and play state. If the
   * service's list differs from this screen's list but holds the same playlist, the current index
   * is carried over. If it holds another playlist, the new list is not handed over at all. With no
   * service list, the new list is handed over as it is.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      // Callers assign playlist before calling, so the matches check below compares the service
      // list with the new list.
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // When the lists already match, the index search is skipped and only the play state is
        // copied.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the service's current track current in the new playlist
          int trackIndex = serviceList.getCurrentIndex();
          // The service's index is kept when it still points at the item the service is playing.
          // For example, index -1 while playing X moves to newPlaylist.indexOf(X), and to
          // indexOfUri(X.uri) when X is not found by item.
          if (trackIndex == -1 ||
              !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
            // The current track has been moved, try to find it
            final AudioItem currentAudio = audioService.getCurrentItem();
            if (currentAudio != null) {
              trackIndex = newPlaylist.indexOf(currentAudio);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentAudio.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index that is still invalid, such as -1 when the track is gone from the new list,
          // leaves the new list's own current index untouched.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // Make sure the new playlist has the same play state
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached also when the service has no list yet, so the new list becomes the service's list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * -1 means take the colour from the toolbar theme's swatch; any other value is used as given.
   * The chosen colour tints the play, pause and stop icons and colours the title and time text.
   */
  private void applyThemeColor(int accent) {
    if (accent == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        themeColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeResId));
      }
    } else {
      themeColor = accent;
    }

    // This starts as the chosen colour and is replaced by the swatch's accent colour when the
    // theme attribute resolves.
    resolvedThemeColor = themeColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeResId), themeColor);
    }

    // Views are looked up each time because the controls come from an inflated stub and may be
    // absent.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The text view is looked up once and kept until onDestroy. A layout without it ignores the
   * call.
   */
  private void setTimeText(String text) {
    if (timeCurrent == null) {
      timeCurrent = ((TextView) findViewById(R.id.time_current));
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and telephony present for a ringtone. The first failure shows a long toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setMediaAs(int trackIndex, int mediaType) {
    String mediaStatus = Environment.getExternalStorageState();
    // describeMediaType throws for any type other than the three RingtoneManager constants, but
    // every caller passes one of those.
    if (Environment.MEDIA_MOUNTED.equals(mediaStatus)) {
      if (playlist != null) {
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, describeMediaType(mediaType)),
                    Toast.LENGTH_LONG).show();
          } else {
            // hasTelephony treats a missing TelephonyManager as telephony present, so only a
            // device that reports no phone type is refused here.
            if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            } else {
              // The result comes back as a SetRingtoneService broadcast to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", mediaType);
              startService(intent);
            }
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
              getString(R.string.unable_to_set_no_external_storage, describeMediaType(mediaType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Makes the row current in this screen's list and starts the service's play action for that
   * index. The item is read through the adapter, so recyclerView must already exist. Without an
   * item or a bound service nothing is sent, although the current index has already moved.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The adapter is set in refreshTrackList, and the cast holds because only PlaylistAdapter is
    // set there.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = playlistAdapter != null
        ? playlistAdapter.getItem(trackIndex)
        : null;
    // The list is handed over before the play intent so the service plays this screen's list at
    // this index.
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Cleared so that updateNowPlaying() sets the title again
      trackTitle = null;
      // If not bound yet, the connection callback calls updateNowPlaying on arrival. Clearing
      // trackTitle makes that call reset the title.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * statusText is kept so onSaveInstanceState can restore the title after recreation, and the
   * receivers compare against it.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitle == null) {
      trackTitle = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitle != null) {
      trackTitle.setText(text);
    }
  }

  /**
   * Names the sound type for the toasts in setMediaAs.
   */
  private String describeMediaType(int ringtoneType) {
    String result;
    switch (ringtoneType) {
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
        // Only the three RingtoneManager types are named. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A negative index, such as the adapter's no-position value, is ignored.
   */
  @Override
  public final void onTrackSelected(int index) {
    if (index >= 0) {
      // Clicked a track, try to play it
      playTrack(index);
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Each item uses the row's index as its item id and a
   * GROUP_ constant as its group, so onContextItemSelected knows both. An invalid index leaves the
   * menu empty and without a header.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem contextTrack = playlist.getItem(trackIndex);
      if (contextTrack != null) {
        menu.setHeaderTitle(contextTrack.title);
        // Track info is offered only when the row has an item, and its title becomes the header.
        menu.add(GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone item also needs telephony, because setMediaAs refuses ringtones on devices
      // without it.
      if (ringtoneAllowed) {
        if (hasTelephony()) {
          menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio191004_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * 50 is the code requestWriteSettingsPermission starts the settings screen with. When writing is
   * now allowed, the pending request goes on to the storage permission step. Otherwise it is
   * dropped. Other codes go only to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 &&
            pendingPermissionType != -1) {
          saveWithPermission(pendingPermissionCode,
              pendingPermissionType);
        }
      } else {
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles clicks on the player control buttons.
   */
  @Override
  public void onClick(View v) {

    // The play button hands this screen's list to the service and plays its current index, or
    // index 0 without a list. Previous and next go to the service only when it plays this list;
    // otherwise they move this list's current index locally and redraw. The shuffle and repeat
    // indicators toggle modes.
    if (v != null) {

      int id = v.getId();

      // The PLAYER_TYPE extra carries the same value 3 stored on the service's playerType field.
      if (id == R.id.play) {

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // getCurrentIndex is passed unchanged, so a list with no current track sends its -1.
          int curIdx = 0;
          if (playlist != null) {
            curIdx = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", curIdx);
          intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
          startService(intent);

          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {

        // isPlayingPlaylist guarantees a bound service here, so audioService is not null in this
        // branch.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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

        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // MANUAL tells the list that the user asked for the next track. The same call is made
          // for the local case only.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. A mode other than SEQUENTIAL, including
        // SHUFFLE, switches to SEQUENTIAL.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
        // mode counts as OFF, so the first press sets ONE_TRACK on the service only.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id is the track index set in onCreateTrackContextMenu. -1, the id Menu.NONE gives,
    // goes straight to super.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case GROUP_RINGTONE:
          // Ringtone, notification and alarm share the same chain: write-settings permission
          // first, then storage permission in saveWithPermission, then setMediaAs. Each group
          // reports handled even when its flag blocks the action.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              saveWithPermission(PERMISSION_SET_RINGTONE, trackIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
            }
          }
          handled = true;
          break;

        case GROUP_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              saveWithPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackIndex);
            }
          }
          handled = true;
          break;

        case GROUP_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              saveWithPermission(PERMISSION_SET_ALARM, trackIndex);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackIndex);
            }
          }
          handled = true;
          break;

        case GROUP_SHARE:
          if (shareAllowed) {
            // The share text is describeTrack's text. The app-name message is the fallback when
            // that text is empty.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(trackIndex);
              if (selectedItem != null) {
                String message = describeTrack(selectedItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to,
                      ColorUtils.getAppName(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;

        // The fetch itself starts in onPrepareDialog for the progress dialog, which reads
        // pendingTrackItem.
        case GROUP_INFO:
          if (playlist != null) {
            final AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null) {
              menuItem.type.isLiveStream();
              pendingTrackItem = menuItem;
              showDialog(DIALOG_TRACK_FETCH);
            }
          }
          handled = true;
          break;

        // A bound cache service is called directly. Otherwise the service is started with a
        // DOWNLOAD intent, with AUTOPLAY true here and false in the no-play group below. Live
        // streams and non-downloadable tracks are skipped.
        case GROUP_CACHE:
          if (playlist != null) {
            final AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(menuItem.uri, false, true);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", menuItem.uri);
                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;

        case GROUP_CACHE_NOPLAY:
          if (playlist != null) {
            final AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(menuItem.uri, false, false);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", menuItem.uri);
                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          handled = true;
          break;

        // Cancelling needs the bound service and has no intent fallback.
        case GROUP_CACHE_CANCEL:
          if (playlist != null && cacheService != null) {
            final AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null) {
              cacheService.cancelDownload(menuItem.uri);
            }
          }
          handled = true;
          break;

        // Both play groups behave the same: playTrack with the row's index.
        case GROUP_CACHE_PLAY:
          playTrack(trackIndex);
          analyticsEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case GROUP_PLAY:
          playTrack(trackIndex);
          analyticsEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        // Pause and stop act only on the row the service is currently playing from this list. A
        // long press on any other row does nothing.
        case GROUP_CACHE_PAUSE:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;

        case GROUP_CACHE_STOP:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;

        // Restarting the playing row resets the service and zeroes the cached progress. For any
        // other row only the cached progress is zeroed, so it starts over when next played.
        // Without a bound cache service nothing changes for such a row.
        case GROUP_CACHE_RESTART:
          if (audioService != null && playlist != null) {
            boolean haveChanged;
            final boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex);
            if (playingCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.reset();
              // Keep cache service in sync
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              haveChanged = true;
            } else if (cacheService != null) {
              // Mark the cache item so it will start over when played next
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              haveChanged = true;
            } else {
              haveChanged = false;
            }

            if (haveChanged) {
              final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
              if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        // Deleting goes through the bound service or, when unbound, through a DELETE intent to
        // AudioCacheService.
        case GROUP_CACHE_DELETE:
          if (playlist != null) {
            final AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(menuItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", menuItem.uri);
                startService(deleteIntent);
              }
            }
          }
          handled = true;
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
   * Sets up the controls and list, restores dialog and refresh state, then gets a playlist in one
   * of three ways. An expandable list not being worked on by the manager is loaded from its file.
   * A fixed list is built at once from the track arrays. A list the manager is already loading or
   * expanding waits for its broadcasts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio191004_activity_title);

    // The music_controls stub is filled with the radio controls layout. When inflation yields
    // nothing the stub is hidden.
    ViewStub stub =
        ((ViewStub) findViewById(R.id.music_controls));
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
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

    // The list must exist before any receiver or connection uses it, because several callbacks
    // call recyclerView.getAdapter without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ColorUtils.getAccentColor(this);
    }

    // True when the activity is recreated while track info is being fetched or shown. The playlist
    // is then loaded with a maximum age of 0 instead of one day.
    boolean resumingInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);

      // A non-null item means a fetch was in progress. onPrepareDialog reruns it when the restored
      // progress dialog is prepared.
      pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      resumingInfo = pendingTrackItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
      needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    }

    // Reset on every creation, so an auto-play request does not survive recreation.
    autoPlayPending = false;
    // While the manager is busy, a new request is not sent; the pending LOADED or EXPANDED
    // broadcast installs the list instead.
    if (!Radio191004_PlaylistManager.isLoadingOrExpanding(this)) {
      // Playlist is not currently loading/expanding
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio191004_track_types,
          R.array.Radio191004_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 1L × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The long literal keeps the product in
        // long arithmetic.
        loadPlaylist(!showingTrackInfo && !resumingInfo
            ? 1L * 24L * 60L * 60L * 1000L
            : 0L);
      } else {

        // Build the playlist directly from the track resources
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path and settings match those used by expandPlaylist, so both ways of building the
        // list describe the same playlist.
        expander.path = "Radio191004/radio_playlist_682037_622020_191004";
        final Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Radio191004_track_files,
            R.array.Radio191004_track_titles,
            R.array.Radio191004_track_descriptions,
            R.array.Radio191004_track_types);
        // The same expander is returned by addTracks and configured through the returned reference
        // before build.
        tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        tracks.shuffleMode = currentShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshTrackList();
      }
    } else {
      // Playlist is currently expanding / loading
      if (savedInstanceState == null) {
        // On a fresh start during a load or expansion, the refresh flag is worked out here. After
        // recreation it comes from the saved state instead.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio191004_track_types,
            R.array.Radio191004_track_files);
        needRefresh = playlistExpandable;
      }

      // The spin may be queued in progressWhenReady, because the menu, and so the refresh item,
      // does not exist yet.
      if (Radio191004_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // getDefaultDisplay may return null, and then lastRotation stays -1.
    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing -1 takes the colours from the toolbar theme. onToolbarSwatchReady calls this again
    // with the real accent.
    applyThemeColor(-1);
  }

  /**
   * Ids for the legacy showDialog calls: 2 is the info dialog and 3 is the fetch progress dialog.
   * Both are built in onCreateDialog and filled in onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_FETCH = 3;

  /**
   * Builds each managed dialog once. The system then reuses it and calls onPrepareDialog before
   * every showing, which is where contents and fetches happen.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case DIALOG_TRACK_INFO:
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          // OK or cancel clears showingTrackInfo, so onSaveInstanceState stops saving the scroll
          // offset and recreation does not reopen the dialog.
          result = new android.support.v7.app.AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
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
          break;

      case DIALOG_TRACK_FETCH:
          // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
          // the next info request builds it afresh.
          result = new ProgressDialog(this);
          ((ProgressDialog)result).setMessage(getString(R.string.getting_track_info));
          ((ProgressDialog)result).setIndeterminate(true);
          ((ProgressDialog)result).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_TRACK_FETCH);
              }
            }
          });
          break;

      default:
          result = super.onCreateDialog(id);
          break;
    }
    return result;
  }

  /**
   * Share is forced to show as an action with its icon. The refresh item stays only when
   * needRefresh is set, and a spin requested earlier is started once the item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuShown) {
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
    // refreshItem is kept so startRefreshSpin and stopRefreshSpin can expand and collapse its
    // action view later.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpin();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels any info fetch and stops blinking. The services were already unbound in onStop, and
   * the service reference is dropped here.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }

  /**
   * Handles the toolbar menu: share, stop, refresh, the shuffle and repeat modes, and the
   * current-track item, which only shows a toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
          String message = "";

          // With a track loaded, the share text is the service's now-playing text, unless it is
          // the no-track string, followed by the item's URL when it shows one.
          if (audioService != null && audioService.hasTrack()) {
            String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0 &&
                !audioTitle.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, audioTitle);
            }
            AudioItem currentAudio = audioService.getCurrentItem();
            if (currentAudio != null && currentAudio.showsUrl()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += currentAudio.uri;
            }
          } else if (playlist != null) {
            // Otherwise the share text describes this screen's current track, and -1 means no
            // current track.
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              message = describeTrack(playlist.getCurrentItem());
            }
          }
          // An empty text falls back to the app-name message, so the share always has content.
          if (message.length() == 0) {
            message = getString(R.string.listening_to,
                ColorUtils.getAppName(this, accentColor));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(shareIntent);
          handled = true;
          break;

      case R.id.stop:

          // Stop the audio service playing
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;

      case R.id.refresh:

          // Rebuild the audio list from the track resources
          savePlaybackState();
          // savePlaybackState runs first, so the list position and current track are stored before
          // the manager replaces the list.
          expandPlaylist();
          analyticsEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

      // This screen tracks no current row to scroll to, so the item always answers with a toast.
      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;

      default:
          break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position and play state are saved on each pause, so refreshTrackList can restore
    // the scroll when the list is shown again.
    savePlaybackState();

    retainedInstance = false;
  }

  /**
   * The info dialog is filled from the trackInfo fields, and each section whose text is empty is
   * hidden along with its heading and divider. The fetch dialog starts the fetch that suits the
   * pending item: stream info for live streams, unless the uri equals lastBadHtml; asset info for
   * assets; and file info otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {

      // Populate track info
      if (showingTrackInfo && trackInfoView != null) {
        // The title falls back to the no-title string when it is empty.
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        // The same show-or-hide pattern repeats for artist, album, year, stream info and
        // description. fillTrackInfo always blanks artist, album and year, so after a fetch those
        // three sections are hidden.
        View headView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout, when the text has a height. The saved
            // offset then reopens a recreated dialog where it was.
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // This scroll is set up only when the description section is shown.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_TRACK_FETCH) {
      // pendingTrackItem is set before showDialog in the info menu item, or restored from saved
      // state.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // For a live stream whose uri equals lastBadHtml, no fetch is made, and the dialog opens
        // at once with LoadResult.empty(), which fillTrackInfo treats like no result.
        if (item.type.isLiveStream()) {
          // Fetch Shoutcast info
          if (isNewBadHtml(item.uri)) {
            // The task is stored so the progress dialog's cancel and onDestroy can cancel it. The
            // listener receives the stream info.
            pendingTrackItem = item;
            ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191004TrackLoadListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, LoadResult.empty());
          }
        } else {
          // Asset and file fetches report through the same listener type.
          pendingTrackItem = item;
          TrackInfoListener callback = new Radio191004TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              // Asset paths are relative to the playlist folder when one is set. For example,
              // folder radio and uri a.mp3 give radio/a.mp3.
              String filePath = item.uri;
              String playlistFolder = playlist != null ? playlist.folder : null;
              if (playlistFolder != null && !"".equals(playlistFolder)) {
                filePath = playlistFolder + "/" + filePath;
              }
              AssetFileDescriptor assetFile = getAssets().openFd(filePath);
              task.execute(assetFile);
            }
            catch (IOException ex) {
              // When the asset cannot be opened, the fetch state is cleared and a runnable built
              // with the item is posted to the main thread.
              ex.printStackTrace();

              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Radio191004TrackInfoRunnable(this, item));
              }
            }
          } else {
            // Items that are not assets are read through FileInfoTask using their uri.
            FileInfoTask task = new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item, for example after recreation, the progress dialog is removed and a
        // toast tells so.
        if (handler != null) {
          handler.post(new Radio191004ToastRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * pendingPermissionType holds the track index. A grant sets that track as the matching sound
   * type. The pending values are cleared for every request code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_SET_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_SET_NOTIFICATION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_SET_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after any outcome, so a denial does not leave a request that onActivityResult could
    // replay.
    pendingPermissionCode = -1;
    pendingPermissionType = -1;
  }

  /**
   * Only expandable playlists are refreshed on restart. A stored EXPANDED status triggers a new
   * expansion, SAVED triggers a load with a maximum age of one day, and other statuses change
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      // The stored status lets the screen resume from the manager's last finished step after being
      // stopped.
      PlaylistStatus status = Radio191004_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(
            1L * 24L * 60L * 60L * 1000L);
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
   * Marks that the instance is being kept across a configuration change. onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info-dialog state, refresh state and title. The scroll offset is read only while the
   * info dialog is showing, so a closed dialog keeps the last offset in the field.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(STATE_BAD_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // trackInfoView exists only once onCreateDialog has built the info dialog.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds both services and registers the player, ringtone and playlist receivers. Each step is
   * guarded so a second onStart without onStop does not repeat it. The final updateNowPlaying does
   * nothing until the player service is bound.
   */
  @Override
  protected void onStart() {
    super.onStart();

    preferredMode = PodcastPreferences.getPlayMode(this);

    // BIND_AUTO_CREATE creates the service if needed. The START intent carries the same player
    // type value set on playerType elsewhere.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheConnection calls refreshCache, which starts the sync once the player service is
    // connected as well.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The receivers are registered only while started, so broadcasts sent while stopped are
    // missed; onStart and the connection callbacks refresh the display instead.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(this.audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Radio191004.PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Updates the title and time when the service is already bound, such as after a quick stop and
    // start.
    updateNowPlaying();
  }

  /**
   * Saves an expandable list unless the manager is busy with it, then cancels the sync task,
   * unbinds both services and unregisters all receivers. The cached title and seek bar views are
   * dropped, so they are looked up again and updateNowPlaying resets the title.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Saving while the manager saves or expands could write a list that is about to be replaced,
    // so the save is skipped then.
    if (playlistExpandable) {
      if (!Radio191004_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Cancelling with interruption stops the track loop at its next check. Clearing the field lets
    // the next onStart run a fresh sync.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceBinding is cleared with serviceBound, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(this.audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing trackTitle makes the next updateNowPlaying set the title from the service.
    trackTitle = null;
    seekBar = null;

    stopRefreshSpin();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A primary colour of -1 leaves the controls background alone. The accent is passed on, and -1
   * there means use the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
    // The controls background takes the toolbar's primary colour so the controls look like part of
    // the toolbar.
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(accent);
  }

  /**
   * Keeps the player service in step with this screen. The service's list object is adopted when
   * it holds the same non-empty playlist. When the service's list is missing or empty, this list
   * is handed over. A different non-empty list is left in place.
   */
  private final ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service instance from its binder
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      // Set before the null check below, so a reference that has been collected still counts as
      // bound.
      serviceBound = true;

      // Service has started, update UI
      supportsTimeDisplay();
      updateNowPlaying();

      // Blink the current time while paused
      if (audioService != null) {
        if (isPlayingPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }

      // A bound service with a different, non-empty playlist keeps it, and this screen then
      // ignores its broadcasts until a track is played here.
      if (playlist != null && audioService != null) {
        Playlist optionsState = audioService.getPlaylist();
        if (optionsState != null &&
            optionsState.size() != 0) {
          // Take over the service's playlist if it holds the same tracks
          if (playlist.isSamePlaylist(optionsState)) {
            // Sharing one list object means index and mode changes made by either side are seen by
            // the other, and the adapter is moved to it too.
            playlist = optionsState;
            audioService.playerType = 3;
            audioService.setAutoStart(shouldAutoPlay());
            shouldAutoPlay();

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(optionsState);
            }
          }
        } else {
          // The service has no playlist yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(shouldAutoPlay());
        }
        shouldAutoPlay();
        // A pending auto-play starts the first track now that the service is available.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // refreshCache starts the sync only if the cache service is already connected; otherwise
      // cacheConnection starts it.
      refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Keeps the cache service in step with this screen. It gives the service this screen's cache
   * file name and tries to start the sync. On disconnect it clears the bound flag and pendingLoad.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service instance from its binder
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // The cache file must be set before the sync task reads any record.
      cacheService.setCacheFile(FILE_LEVEL_AUDIO_CACHE);
      shouldAutoPlay();
      // Whichever of the two connections arrives second starts the sync.
      refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoad = null;
      shouldAutoPlay();
    }
  };

  /**
   * Once both services are connected, brings the cache records in line with the player.
   */
  private void refreshCache() {
    if (audioService != null && cacheService != null && cacheSyncTask == null) {
      // The activity is assigned before execute, because doInBackground reads everything through
      // that field.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Each tick flips the time text between visible and invisible. Paused broadcasts start it, and
   * the Stopped, Preparing and Playing cases stop it and force the text visible.
   */
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrent != null) {
        if (blinkVisible) {
          timeCurrent.setVisibility(View.VISIBLE);
        } else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position and reschedules itself one second later while the service is
   * playing. A pause or stop therefore ends the chain after at most one more run. updateNowPlaying
   * first posts it on the time text view.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        // Is there a seekbar in this layout?
        if (seekBar != null) {
          // Poll current time to update the seek bar
          final int position = audioService.getPosition();
          // A position of -1 means none is available, and the time shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // The poll is posted on the view that is shown, the seek bar when there is one and the
          // time text otherwise.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          supportsTimeDisplay();
          final int position = audioService.getPosition();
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
   * Shows the current playlist, creating the adapter on first use with this activity as all three
   * listeners and swapping the list afterwards. The scroll position saved by savePlaybackState is
   * restored. A pending auto-play starts the first track when the service is stopped, or paused on
   * another list.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      // Setup adapter
      if (recyclerView.getAdapter() == null) {
        // Each row uses this screen's own row layout.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191004));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // listIndex is the first fully visible row saved by savePlaybackState, or 0 when none was
      // saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int firstItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstItem);
        }
      }

      // The pending flag is cleared after this check even when nothing was played, for example
      // while the service plays this list.
      if (autoPlayPending && playlist != null && audioService != null) {
        final boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isAudioServicePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The mode comes from this screen's list when there is one, then from the service, and otherwise
   * defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode audioShuffleMode = null;
    if (audioShuffleMode == null) {
      if (playlist != null) {
        audioShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        audioShuffleMode = audioService.getShuffleMode();
      } else {
        audioShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return audioShuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is, together with the list's play state name
   * and current index. onCreate does not read the play state or index back. commit writes
   * synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or a row taller than
      // the screen, and that is stored as 0.
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == -1) {
        firstItem = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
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
   * True only when the service is bound and holds the same playlist as this screen. It gates the
   * receivers, the play/pause buttons and the previous and next buttons.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Runtime write-settings permission exists from API 23 (M). Below that, writing counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? Settings.System.canWrite(this)
        : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE means
   * no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
   * request is kept in progressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshSpin() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears any queued spin request, so a later menu creation does not start the spinner.
   */
  void stopRefreshSpin() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Refreshes the display from the service when it plays this list. The title is set only when
   * trackTitle is null, which playTrack and onStop arrange, so a title set by a broadcast is not
   * overwritten on every call.
   */
  private void updateNowPlaying() {
    // Update display for the current playing audio
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        // trackTitle is non-null after any setTitleText, so this refresh happens only after the
        // view reference was dropped.
        if (trackTitle == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        // Starts the one-second position poll while playing, if the time text view has been found.
        if (audioService.isPlaying()) {
          if (timeCurrent != null) {
            timeCurrent.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      // Toggle play/pause buttons
      final boolean bothVisible = audioService.isPlaying();
      // Pause is shown while playing and play otherwise, as in the state broadcasts.
      updatePlayPauseButtons(bothVisible);
    }
  }

  /**
   * Rebuilds the playlist from the track resources through the manager. A list built from the same
   * expander settings as onCreate is placed in the manager first, and then the EXPAND action is
   * started with the four track array ids and the playlist file name. The reply arrives as
   * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(),
        Radio191004_PlaylistManager.class);
    // Shuffle is taken from the current list so a refresh keeps the user's mode. Repeat is set to
    // OFF as on every load.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio191004/radio_playlist_682037_622020_191004";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The manager reads its input from this static slot, so it must be set before startService.
    Radio191004_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191004_track_files);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191004_track_titles);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191004_track_descriptions);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191004_track_types);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", FILE_LEVEL_PLAYLIST);
    // Asks the manager to write the expanded list to the playlist file, so a later load can use it
    // without expanding again.
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpin();
  }

  /**
   * Saves the shown list to the playlist file. The list travels through the manager's static
   * current playlist, which must be set before the SAVE action starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191004.PlaylistManager.action.SAVE", null,
          this, Radio191004_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", FILE_LEVEL_PLAYLIST);
    Radio191004_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
}
