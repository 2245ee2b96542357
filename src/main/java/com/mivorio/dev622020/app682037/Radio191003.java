/*
 * Shows a list of audio tracks and live streams and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-item download and play records. The list is built
 * either straight from resource arrays or by Radio191003_PlaylistManager, which is started with
 * LOAD, EXPAND and SAVE intents and answers with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist for the screen and the service. Control buttons send action intents to the
 * service, and AudioServiceReceiver updates the title, time, buttons and blinking pause display
 * from the service's state broadcasts. The track context menu offers sharing, a track info dialog
 * filled by a background metadata task, downloads, and setting a sound as ringtone, notification
 * or alarm after the needed permissions. Services and receivers are bound and registered in
 * onStart and released in onStop, and CacheRefreshTask reconciles cache records once both services
 * are connected.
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu listener, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Radio191003 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean defaultEnabled = true;
  private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

  /**
   * Fixed modes handed to every PlaylistExpander this screen builds; repeatMode is also where the
   * repeat button starts cycling when no playlist is loaded, and shuffleMode is what
   * getShuffleMode returns while it is non-null.
   */
  private static final Playlist.ExpansionMode expansionMode = Playlist.ExpansionMode.AUTOMATIC;
  private static final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private static final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

  /**
   * Dialog ids for showDialog: 2 is the track info dialog filled from the trackInfo fields, 3 the
   * progress dialog whose preparation starts the metadata fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Serve both as runtime permission request codes and as the pending action kept in
   * permissionRequestCode, and are mapped to RingtoneManager types in setRingtoneWithPermission
   * and onRequestPermissionsResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  /**
   * Context menu group ids; each entry's item id carries the track index, so onContextItemSelected
   * reads the action from the group and the track from the item id.
   */
  private static final int MENU_GROUP_RINGTONE = 0x0001;
  private static final int MENU_GROUP_NOTIFICATION = 0x0002;
  private static final int MENU_GROUP_ALARM = 0x0003;
  private static final int MENU_GROUP_SHARE = 0x0004;
  private static final int MENU_GROUP_TRACK_INFO = 0x0006;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_NOW = 0x000B;
  private static final int MENU_GROUP_DOWNLOAD = 0x000C;
  private static final int MENU_GROUP_CANCEL = 0x000D;
  private static final int MENU_GROUP_PLAY = 0x000E;
  private static final int MENU_GROUP_RESUME = 0x000F;
  private static final int MENU_GROUP_PAUSE = 0x0010;
  private static final int MENU_GROUP_STOP = 0x0011;
  private static final int MENU_GROUP_RESTART = 0x0012;
  private static final int MENU_GROUP_DELETE = 0x0013;

  // Store strings to avoid errors in case of device language change
  private int toolbarColor;
  /**
   * Last text put in the title view; saved in onSaveInstanceState, reapplied in onCreate, and
   * compared with the no_track string before the title is blanked.
   */
  private String statusText;

  // Track reference to service
  private AudioService audioService;
  /**
   * Each of the three receivers is created and registered in onStart only while null, then
   * unregistered and nulled in onStop, so it is registered at most once per start.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection; onStart binds the cache service only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Non-null while a CacheRefreshTask exists; refreshCache starts one only when this is null, and
   * only onStop cancels and clears it, so at most one refresh runs per start.
   */
  private CacheRefreshTask refreshTask;

  // Persistent data for track info dialog
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, carried across recreation and applied after the description
   * text is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while a fetch is pending, and saved as a parcelable
   * so a recreated screen knows a fetch was under way.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  Cancelable trackInfoTask;
  /**
   * Compared with a stream URI by isNewHtml; when equal, no Shoutcast query starts and the dialog
   * shows the item without stream details. Volatile makes a write from any thread visible to
   * readers here.
   */
  volatile String lastErrorPage;

  /**
   * True when the resource arrays call for expansion through the playlist manager; decides whether
   * onStop saves the list and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  // Track metadata refreshing on switch-to
  private boolean refreshOnStart;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset on every onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is created, and null again when the menu drops its refresh item;
   * showRefreshAction falls back to progressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed, so onCreateOptionsMenu can expand the
   * refresh item once it is found; kept across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True from showing the info dialog until its OK button or cancel; while true, onCreate loads
   * the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackTimer cachedHelper;
  /**
   * Looked up lazily in resetProgress and cleared in onStop; while it is null the progress updater
   * and receiver update only the time text.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not chosen yet; onCreate then takes the accent color from ColorUtils.
   */
  int themeColor = -1;
  // Permissions - ringtones
  private int permissionRequestCode = -1;
  /**
   * Together with permissionRequestCode, holds the sound request waiting on a permission; -1 in
   * both means nothing is pending, and each dialog outcome and permission callback resets them to
   * -1.
   */
  private int permissionTrackIndex = -1;
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another.
   */
  private Toast toast = null;
  private int toolbarThemeColor = -536870913;
  private int toolbarAccentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Stays true from a bind request until onStop, so onStart does not issue a second bind while
   * onServiceConnected has not yet set serviceBound.
   */
  private boolean serviceStarting = false;

  // Ringtone, notification, alarm
  private boolean ringtoneEnabled = false;
  /**
   * Like ringtoneEnabled and alarmEnabled, gates both adding the menu entry and acting on it in
   * onContextItemSelected; of these and shareEnabled, only sharing starts enabled.
   */
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Keeps the share item in the options menu, always shown as an action with its icon; when false
   * the item is removed.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Next visibility the blink timer gives the time text; flipped on each tick.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it from fetch
   * callbacks run on that thread's looper.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  /**
   * Connection to the playback service; on connect it syncs playlists between screen and service,
   * refreshes the UI and triggers a cache refresh.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      updatePlaybackUi();

      // A service already paused on this screen's list makes the time text blink straight away.
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // If the service holds a non-empty list equal to this one, its copy replaces the screen's
      // and feeds the adapter so both share one instance; if it holds none, this list is handed
      // over. A different non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Service playlist is initialized
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Update for any metadata
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service playlist is not initialized
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // Cleared after use so the first track is started only once.
        if (refreshOnStart) {
          playTrack(0);
          refreshOnStart = false;
        }
      }
      // Both connections call refreshCache, and the task needs both services, so it actually
      // starts on whichever connection completes second.
      refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service, which is pointed at this screen's own cache file before the
   * first refresh.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCacheFile("Radio191003_cache.dat");
      refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cachedHelper = null;
    }
  };

  // Blinks the current time while paused
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    // Each tick flips the time text between visible and invisible; stopBlinking leaves it visible.
    // Nothing happens until the time view has been looked up.
    @Override
    public final void run() {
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
   * Mirrors the service position into the seek bar and time text, then reposts itself one second
   * later only while the service reports playing, so pause or stop ends the chain. A position of
   * -1 means none and shows 0:00.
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
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  // String builder helper
  private String describeTrack(AudioItem item) {
    // Builds the share text: the title, then album, artist and year in parentheses joined by
    // commas, then the URI for items that show it. Title Morning Mix, no album, artist DJ and year
    // 2015 give Morning Mix (DJ, 2015). Without a title the URI is used, else an empty string; a
    // null item also gives an empty string. The result is always wrapped in the listening_to
    // format.
    String currentStation = "";
    if (item != null) {
      currentStation = item.title;
      if (currentStation != null && currentStation.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // Nulls become empty strings so the length checks below alone decide which parts appear.
        album = album != null && album.length() > 0 ? album : "";
        artist = artist != null && artist.length() > 0 ? artist : "";
        year = year != null && year.length() > 0 ? year : "";
        if (album.length() > 0 || artist.length() > 0 || year.length() > 0) {
          currentStation += " (";
          if (album.length() > 0) {
            currentStation += album;
            if (artist.length() > 0) {
              currentStation += ", " + artist;
            }
            if (year.length() > 0) {
              currentStation += ", " + year;
            }
          } else if (artist.length() > 0) {
            currentStation += artist;
            if (year.length() > 0) {
              currentStation += ", " + year;
            }
          } else if (year.length() > 0) {
            currentStation += year;
          }
          currentStation += ")";
        }
        // The URI follows after a space, only for items whose showsUrl is true.
        if (item.showsUrl()) {
          if (currentStation.length() > 0) {
            currentStation += " ";
          }
          currentStation += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          currentStation = item.uri;
        } else {
          currentStation = "";
        }
      }
    }
    return getString(R.string.listening_to, currentStation);
  }

  /**
   * Records the request, then applies the sound at once if storage write permission is granted, or
   * asks for it, first through a rationale dialog when the platform says one should be shown. The
   * grant comes back to onRequestPermissionsResult under the same request code.
   */
  private void setRingtoneWithPermission(int requestCode, int audioItemIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = audioItemIndex;

    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is missing.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously, then request the permission again
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The saved code equals requestCode, so the result maps back to the right sound
                // type.
                ActivityCompat.requestPermissions(Radio191003.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission exists, set the sound
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setTrackAs(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setTrackAs(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setTrackAs(audioItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default: break;
      }
      // Cleared after applying, since no permission round trip is pending.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Starts the playlist manager on the saved JSON file, passing maxAge in milliseconds; the
   * receiver registered in onStart handles the manager's broadcasts.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistIntent = new Intent("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.LOAD", null,
        this, Radio191003_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191003_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  /**
   * Clears the pending fetch, so a recreated activity does not restart it.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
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
   * Drops the pending task and item at once, then posts the UI work: removing the progress dialog,
   * filling the trackInfo fields and showing dialog 2. Posting to the handler lets it be called
   * from any thread.
   */
  void showTrackInfo(final AudioItem trackInfoItem, final LoadResult loadResult) {
    trackInfoTask = null;
    this.trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // A null or empty result leaves the item title alone and the Shoutcast text blank, which
          // hides that section in onPrepareDialog.
          if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String streamInfo = loadResult.getSongTitle();
            if (streamInfo.length() > 0) {
              // A stream title follows the item title after one empty line, e.g. Station, blank
              // line, Artist - Song.
              trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + streamInfo;
            } else {
              trackInfoTitle = trackInfoItem.title;
            }
            // Shoutcast
            trackInfoShoutcast =
              (loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                  lineSeparator + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
                  lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                  lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                  lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);
          } else {
            trackInfoTitle = trackInfoItem.title;
            trackInfoShoutcast = "";
          }
          // Other fields
          trackInfoArtist = "";
          // Artist, album and year are always blanked here, so their dialog sections stay hidden
          // for info shown through this path.
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackInfoItem.description;
          // A fresh dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(trackInfoItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the screen's and the service's playlist, then stores its name under
   * PLAYLIST_MODE; commit writes synchronously. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    // Persist user's last selection
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, but the service is updated through setRepeatMode rather than
   * its playlist, and the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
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
   * Exactly one of play and pause is visible; pause only while the service plays this screen's
   * list, so playback of another list shows the play button. Buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Checks whether the cached file for the URI is still on disk
  private boolean isCachedFileAvailable(String uri) {
    // True only when the cache service is bound, the URI is non-empty and a file exists at the
    // service's local path for it.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getLocalPath(uri)).exists();
  }

  /**
   * True for any non-null URI that differs from lastErrorPage; while lastErrorPage is null, every
   * non-null URI counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastErrorPage);
  }

  /**
   * Records the pending request and asks the user to open the system write-settings screen for
   * this package; OK starts it with request code 50, which onActivityResult matches to continue.
   * Negative or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = audioItemIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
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
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  // Hands the new playlist to the service, keeping the currently playing track selected
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Needs both a service and a new list. When the service's list neither matches this screen's
    // current list nor is the same as the new one, it returns without handing anything over.
    if (audioService != null && newPlaylist != null) {
      Playlist currentServicePlaylist = audioService.getPlaylist();
      if (currentServicePlaylist != null) {
        Playlist.prepare();
        if (!currentServicePlaylist.matches(playlist)) {
          if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's playing item selected: the service's index is kept if it still
          // points at that item, otherwise the item is looked up in the new list, first as an item
          // and then by URI, e.g. a station moved from index 2 to 5 is found at 5. A result of -1
          // leaves the new list's selection unchanged.
          int trackIndex = currentServicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied so the list can show it, also when the service
        // list already matched.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no list at all.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored.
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
   * -1 means take the toolbar color from the theme's toolbar_theme swatch; any other value is used
   * as is. The color tints the play, pause and stop icons and colors the title and time text; an
   * accent color is derived from the same swatch.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarThemeColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbarTheme));
      }
    } else {
      toolbarThemeColor = color;
    }

    toolbarAccentColor = toolbarThemeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarTheme), toolbarThemeColor);
    }
    // Apply color to track controls
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarThemeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(toolbarThemeColor);
    }
    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Hands the track, its folder and the sound type to SetRingtoneService after checks that each
   * end in a long toast: external storage mounted, a valid index, an item that is not a live
   * stream, and for ringtones isNonGsmDevice returning true.
   */
  private void setTrackAs(int trackIndex, int asRingtone) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem trackInfo = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          trackInfo = playlist.getItem(trackIndex);
        }
        if (trackInfo != null) {
          if (trackInfo.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(asRingtone)), Toast.LENGTH_LONG).show();
          } else if (!isNonGsmDevice() && asRingtone == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent downloadIntent = new Intent(this, SetRingtoneService.class);
            downloadIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", trackInfo);
            downloadIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            downloadIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", asRingtone);
            startService(downloadIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(asRingtone)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the time view on first use; does nothing if the layout has none.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Selects the track in the local list; then, if the adapter has that item and the service is
   * known, hands the list over and starts the play action with the index. With no binding yet it
   * binds with the same intent, otherwise it refreshes the UI now.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem selectedItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(trackIndex);
    }
    if (selectedItem != null && audioService != null) {
      // Start playing
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      audioIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
      startService(audioIntent);
      // Clearing the cached title view makes updatePlaybackUi set the title from the service
      // again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is stored even when no view exists, so onSaveInstanceState still saves it.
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
   * Throws IllegalArgumentException for anything other than the three RingtoneManager sound types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneTypeName;
  }

  /**
   * Always returns radio_event.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a playlist from an expander carrying only the path, modes and this class's name, makes
   * it the manager's current list, and asks the manager to fill it from the four resource arrays
   * and save the JSON file afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion
   * error hides it.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio191003_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio191003/radio_playlist_682037_622020_191003";
    expander.expansionMode = expansionMode;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = repeatMode;
    expander.ownerClassName = getClass().getName();
    Radio191003_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191003_track_files);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191003_track_titles);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191003_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191003_track_types);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191003_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    // Start expanding
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row saved by saveListPosition.
   */
  private void updateList() {
    // Initialize playlist UI
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191003));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scroll to saved position
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int listIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Start playing if requested
      if (refreshOnStart && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so the first track starts when the service is stopped, or when
        // it is paused on a different list.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        refreshOnStart = false;
      }
    }
  }

  /**
   * The static mode wins; only when it is null does the playlist's mode apply, then the service's,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Radio191003.shuffleMode;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, 0 when none is, plus the playlist's state name and current
   * index, in this activity's private preferences; nothing is saved before the layout manager
   * exists.
   */
  private void saveListPosition() {
    // Save current position
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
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
   * True when the service is known and holds a list that isSamePlaylist matches with this
   * screen's; most UI updates from the service depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23; below that no runtime check applies and true is
   * returned.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    } else {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }

  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True when there is no telephony service or its phone type is anything but PHONE_TYPE_NONE,
   * that is, for devices with a phone radio; false only for devices reporting no phone type.
   */
  private boolean isNonGsmDevice() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also drops any deferred spinner request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Acts only while the service plays this screen's list. The title comes from the service only
   * while no title view is cached; the time shows the position or 0:00, and the one-second updater
   * starts when playing.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }

      // Update play/pause buttons
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager works on the playlist set as its current one, so it is set before the SAVE intent
   * starts.
   */
  private void savePlaylist() {
    // Persist current playlist state
    Intent playlistIntent = new Intent("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.SAVE", null,
        this, Radio191003_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191003_playlist.json");
    Radio191003_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Once both services are connected, brings the cache records in line with the player.
   */
  private void refreshCache() {
    if (audioService != null && audioCacheService != null && refreshTask == null) {
      refreshTask = new CacheRefreshTask();
      refreshTask.activity = this;
      refreshTask.execute();
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the menu for one track with the track index as each entry's item id; an invalid index
   * gives an empty menu, and the ringtone entry also needs isNonGsmDevice to be true.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isNonGsmDevice()) {
        menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio191003_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the write-settings screen from requestWriteSettingsPermission. If the right is
   * now granted and a request is pending, it continues to the storage permission step; otherwise
   * the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons; other ids are ignored.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the whole list to the service and starts at its selected index, or 0
          // without a list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          audioIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", startTrack);
          audioIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
          startService(audioIntent);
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
        // When the service plays this list, previous and next go to the service; otherwise only
        // the local selection moves and the list is redrawn.
        if (isPlayingCurrentPlaylist()) {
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
        if (isPlayingCurrentPlaylist()) {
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
        // Toggles between sequential and shuffle, reading the current mode from the playlist or,
        // without one, from getShuffleMode.
        if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles from the list's repeat mode, or the static repeatMode without a list: OFF to
        // ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
        switch (playlist != null ? playlist.repeatMode : repeatMode) {
          case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          default: break;
        }
      }
    }
  }

  /**
   * Item ids of -1 go straight to the superclass. Every known group counts as handled even when
   * its checks skip the action; unknown groups are passed on.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // On API 23 and up the write-settings right comes first; once it is held,
            // setRingtoneWithPermission checks storage permission.
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
            }
          }
          break;
        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
            }
          }
          break;
        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
            }
          }
          break;
        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(trackIndex);
              if (selectedItem != null) {
                // An empty description is replaced by the app name in the listening_to format.
                String text = describeTrack(selectedItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                intent = sendIntent;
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
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              // Showing dialog 3 runs onPrepareDialog, which starts the fetch for trackInfoItem.
              trackInfoItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case MENU_GROUP_DOWNLOAD_AND_PLAY_NOW:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            // Only downloadable items that are not live streams qualify. A bound cache service is
            // called directly; otherwise an intent asks it to download with autoplay, matching the
            // true third argument.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, true);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, false);
                // The break leaves the switch, skipping the intent path when the service is bound.
                break;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;
        case MENU_GROUP_CANCEL:
          if (playlist != null && audioCacheService != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        case MENU_GROUP_PLAY:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_RESUME:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_PAUSE:
          // Pause and stop act only on the track the service is playing from this list.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case MENU_GROUP_RESTART:
          // Rewinds a track: for the playing one the service is reset and its saved progress
          // zeroed; for others only the saved progress is zeroed, which needs the cache service.
          // The list is redrawn when anything changed.
          if (audioService != null && playlist != null) {
            boolean refresh;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.reset();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              refresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              refresh = true;
            } else {
              refresh = false;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_GROUP_DELETE:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(trackItem.uri);
                break;
              }
              Intent deleteIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", trackItem.uri);
              startService(deleteIntent);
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
   * Sets up controls and list, restores dialog and menu state, then obtains the playlist: loaded
   * through the manager when expandable, built synchronously from resources otherwise, or left to
   * a load already in progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio191003_activity_title);

    // Inflate play/pause/stop controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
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

    if (themeColor == -1) {
      themeColor = ColorUtils.getAccentColor(this);
    }

    boolean savedShowingTrackInfo;
    if (savedInstanceState != null) {
      // A pending fetch counts as a showing dialog, so the load below asks for a max age of 0.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      savedShowingTrackInfo = showingTrackInfo;
      lastErrorPage = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        savedShowingTrackInfo = true;
      }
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      savedShowingTrackInfo = false;
    }

    refreshOnStart = false;

    if (!Radio191003_PlaylistManager.isLoading(this)) {
      // Start loading playlist if not in progress
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio191003_track_types, R.array.Radio191003_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is one day; 0 is passed instead when the info dialog was showing or being
        // fetched.
        loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
      } else {
        // Build the playlist from local resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191003/radio_playlist_682037_622020_191003";
        // Non-expandable lists are built here from the four resource arrays and shown at once,
        // without a manager round trip.
        Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio191003_track_files,
            R.array.Radio191003_track_titles, R.array.Radio191003_track_descriptions, R.array.Radio191003_track_types);
        tracksExpander.expansionMode = expansionMode;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = repeatMode;
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        updateList();
      }
    } else {
      // Playlist is already loading
      if (savedInstanceState == null) {
        // After recreation playlistExpandable was restored above; on a first create it is computed
        // here.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191003_track_types,
            R.array.Radio191003_track_files);
      }
      // Keeps the spinner going for an expansion that outlived the previous instance.
      if (Radio191003_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Make banner ad visible
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 uses the theme's toolbar color until onToolbarSwatchReady supplies one.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read, and OK or
   * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
   * aborts the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              // removeDialog discards the managed dialog, so the next showDialog builds a new one.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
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

    // A spinner requested before the menu existed starts now that refreshMenuItem is set.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any metadata fetch and the blink timer, and drops the service reference so later
   * callbacks see null.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }

  /**
   * Share text prefers the service's now-playing text, skipped when it equals no_track, plus the
   * URI for items that show it; without a service track it describes the playlist's selected item,
   * and with neither it names the app.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.share) {
      handled = true;

      // Get name of playing song
      String nameOfPlayingSong = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          nameOfPlayingSong = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.showsUrl()) {
          if (nameOfPlayingSong.length() > 0) {
            nameOfPlayingSong += " ";
          }
          nameOfPlayingSong += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nameOfPlayingSong = describeTrack(playlist.getCurrentItem());
      }

      String message = nameOfPlayingSong.length() == 0 ?
        getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor)) :
        nameOfPlayingSong;
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
    } else if (itemId == R.id.stop) {
      handled = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (itemId == R.id.refresh) {
      handled = true;
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.repeat_mode_off) {
      // Repeat items count as handled only when a playlist is loaded.
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
    } else if (itemId == R.id.goto_current_track) {
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on every pause and resets retainingInstance.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog. For dialog 2 each section is shown only when its text is non-empty;
   * for dialog 3 it starts the fetch that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Sections are filled only while the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        {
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
        }
        {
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
        }
        {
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
        }
        {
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
        }
        {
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
                // Posted so the scroll runs after the new text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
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
      break;
    case DIALOG_GETTING_TRACK_INFO:
      // Copied to a local because the field is reassigned along the way.
      final AudioItem trackInfoItem = this.trackInfoItem;
      if (trackInfoItem != null) {
        if (trackInfoItem.type.isLiveStream()) {
          // A stream URI equal to lastErrorPage skips the Shoutcast query and shows the dialog at
          // once with an empty result.
          if (isNewHtml(trackInfoItem.uri)) {
            this.trackInfoItem = trackInfoItem;
            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Radio191003TrackLoadListener(this, trackInfoItem));
            trackInfoTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(trackInfoItem.uri);
          } else {
            showTrackInfo(trackInfoItem, LoadResult.empty());
          }
        } else {
          this.trackInfoItem = trackInfoItem;
          TrackInfoListener metadataCallback = new Radio191003TrackInfoListener(this, trackInfoItem);
          if (trackInfoItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
            trackInfoTask = assetInfoTask;
            try {
              String fileReference = trackInfoItem.uri;
              String prefix = playlist != null ? playlist.folder : null;
              // Asset names resolve under the playlist folder when it is set and non-empty, e.g.
              // folder radio and uri a.mp3 open radio/a.mp3.
              String fileName = prefix != null && !"".equals(prefix) ? prefix + "/" + fileReference : fileReference;
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              // On failure the pending fetch is cleared and a Radio191003TrackInfoRunnable for the
              // item is posted to the handler.
              e.printStackTrace();
              trackInfoTask = null;
              this.trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio191003TrackInfoRunnable(this, trackInfoItem));
              }
            }
          } else {
            FileInfoTask fileInfoTask = new FileInfoTask(metadataCallback);
            trackInfoTask = fileInfoTask;
            fileInfoTask.execute(trackInfoItem.uri);
          }
        }
      } else if (handler != null) {
        // With nothing to fetch, the progress dialog is removed and a toast tells so. The removal
        // is posted, so it happens after preparation finishes.
        handler.post(new Radio191003ToastRunnable(this));
      }
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * grantResults[0] of 0 is PERMISSION_GRANTED, and an empty array applies nothing. The pending
   * request is cleared whatever the outcome, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Only for expandable lists: refreshes the ad, then re-expands if the manager reports EXPANDED,
   * or reloads with a one-day max age if SAVED; other states leave the list as is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio191003_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that an instance is being retained across recreation; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores: the pending fetch item, dialog texts, menu flags and the title
   * text. The scroll offset is written only while the dialog is showing, so otherwise it restores
   * as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastErrorPage);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service unless bound or binding, binds the cache service, registers the
   * three receivers, then refreshes the UI from any service already connected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playMode = PodcastPreferences.getPlayMode(this);

    // Bind to the service
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent audioIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this,
          AudioService.class);
      audioIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register to receive updates from the service
    if (audioReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
      iFilter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, iFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, iFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, iFilter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
   * refresh, unbinds both services, unregisters the receivers and drops cached views so the next
   * start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio191003_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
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

    // Clear references that become obsolete
    trackTitleView = null;
    seekBar = null;

    // Also clears any deferred spinner request.
    hideRefreshAction();
  }

  /**
   * A swatch of -1 means none: the controls background changes only for a real swatch, while the
   * text color is always applied to the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * One click listener serves both buttons and tells them apart by its which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, clickListener)
        .setNegativeButton(R.string.button_cancel, clickListener).setOnCancelListener(cancelListener).create().show();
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

  // Handles playlist service broadcasts
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * On LOADED and EXPANDED it adopts the manager's current playlist with this screen's repeat
     * and shuffle modes and hands it to the service and the list; NOT_LOADED starts an expansion;
     * ERROR hides the spinner for expansion errors.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist, before it is replaced: the service is updated unless
        // it is unbound or holds a different list. This flag is false whenever audioService is
        // null, which guards the later dereference.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Radio191003.repeatMode;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio191003_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          updateList();

          // Save updated playlist
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          // Make sure progress timer is updated as needed
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Initial launch - create and expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Radio191003.repeatMode;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio191003_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          updateList();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Hidden even when the manager returned no playlist, ending the spinner started by
        // expandPlaylist.
        hideRefreshAction();
      } else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusText = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
        if (playlistStatusText != null) {
          // valueOf throws IllegalArgumentException for a status name the enum lacks.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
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

  // Listens for updates from the service
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * All broadcasts are ignored unless the service is playing this screen's list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // If not active, ignore updates
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
        intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
        // Preparing shows the pause button early and resets the time to 0:00 for the new track.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // On stop the title is blanked unless it already shows no_track.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Redrawn after every state change so rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra counts as position 0.
          int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes no_track; a non-empty text arriving while stopped is
        // blanked unless the title already shows no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
        // The title shows the error only when a message is supplied.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Syncs cache states with the playlist and the service
  final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
    /**
     * Set by refreshCache before execute; the background work reads the activity's playlist and
     * services through it.
     */
    Radio191003 activity;

    /**
     * Walks the playlist, stopping early when cancelled, and rewrites cache records: downloaded
     * marks are cleared when caching is off or the file is gone, queued items are downloaded again
     * when auto-download is on, items marked playing or streaming that the service no longer plays
     * are stopped, and the service's current item gets STREAMING, PLAYING or PAUSED. Returns
     * whether any record changed.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean refreshNeeded;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean autoDelete = CachePreferences.isCacheEnabled();
        boolean autoResume = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isActiveFromService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another list, AudioItem.empty() is compared instead, and
          // isActiveFromService already keeps items from being marked active.
          AudioItem cacheItem = isActiveFromService ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int playlistCount = activity.playlist.size();
          refreshNeeded = false;
          for (int iItem = 0; iItem < playlistCount && !isCancelled(); iItem++) {
            AudioItem playlistItem = activity.playlist.getItem(iItem);
            if (playlistItem != null) {
              String cacheUri = playlistItem.uri;
              boolean isCacheItemActive = playlistItem.isSameAs(cacheItem);
              if (activity.audioCacheService.hasItem(cacheUri)) {
                // autoDelete holds isCacheEnabled, so with caching off every downloaded mark is
                // cleared, file or not.
                CacheItem item = activity.audioCacheService.getItem(cacheUri);
                // Downloaded item whose file is gone
                if (item.downloaded && !(autoDelete && activity.isCachedFileAvailable(cacheUri))) {
                  activity.audioCacheService.setDownloaded(cacheUri, false);
                  refreshNeeded = true;
                }
                CacheItem.CacheState state = item.state;
                // A queued item is resumed only with auto-download on, and the stop check below is
                // then skipped for it.
                if (autoResume && state == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    activity.audioCacheService.download(playlistItem.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isActiveFromService || !isCacheItemActive)) {
                  // No longer playing
                  activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                  refreshNeeded = true;
                }
              }
              // Runs whether or not the item had a cache record, so the playing item is marked
              // even before anything is cached.
              if (isActiveFromService && isCacheItemActive) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                    refreshNeeded = true;
                  } else {
                    activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                    refreshNeeded = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                  refreshNeeded = true;
                }
              }
            }
          }
        } else {
          // Check for items that have been deleted locally
          int playlistCount = activity.playlist.size();
          refreshNeeded = false;
          for (int iItem = 0; iItem < playlistCount && !isCancelled(); iItem++) {
            AudioItem playlistItem = activity.playlist.getItem(iItem);
            if (playlistItem != null) {
              String cacheUri = playlistItem.uri;
              if (activity.audioCacheService.hasItem(cacheUri)
                  && activity.audioCacheService.getItem(cacheUri).downloaded
                  && !(autoDelete && activity.isCachedFileAvailable(cacheUri))) {
                activity.audioCacheService.setDownloaded(cacheUri, false);
                refreshNeeded = true;
              }
            }
          }
        }
      } else {
        refreshNeeded = false;
      }

      // Boxed because the task's result type is Object; onPostExecute unboxes it.
      return new Boolean(refreshNeeded);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only for an uncancelled run that changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshNeeded = (Boolean) result;
      if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
