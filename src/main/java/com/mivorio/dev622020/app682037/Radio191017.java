/*
 * Shows a list of radio tracks in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService holds per-track cache records. onStart binds both
 * services and registers the broadcast receivers; onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds and unregisters, so every start is paired with a stop. The `playlist`
 * field is either built at once from resource arrays in onCreate or filled later by
 * Radio191017_PlaylistManager broadcasts, and each new playlist is pushed to the service. Service
 * broadcasts update the title, time, seek bar and play/pause buttons only while the service holds
 * this screen's playlist. The context menu also sets ringtones after permission checks and shows
 * track info dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * Displays the radio playlist and controls playback through the AudioService.
 */
public class Radio191017 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityNavigationHelper themeHelper = new MivorioActivity.ActivityNavigationHelper();

    /**
     * Filled from the binder in onServiceConnected and set back to null in onDestroy, so nearly
     * every method checks it for null first; before the connection arrives the screen only shows
     * the local playlist.
     */
    private AudioService audioService;

    // Used to track ringtone permission requests
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType this carries a ringtone request across the permission
     * dialogs and the settings screen; -1 in either field means no request is pending, and the two
     * are always reset as a pair.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null while a sync has been started, which stops refreshCache from launching a second
     * one; after a task finishes the field stays set, so no new sync starts until onStop cancels
     * it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across rotation and reset to 0 whenever new track
     * info is shown so it opens at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is pending, and
     * saved in the bundle as "GettingTrackInfo" so a rotation during the fetch is noticed in
     * onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * Stream URI compared by hasNewHtml: when an item's URI equals this value, onPrepareDialog
     * skips the Shoutcast lookup and shows the info without stream data. Saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the track arrays need the playlist manager; it
     * decides whether onStop saves, onRestart reloads and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean pendingTrackStart; // start the first track once the playlist and service are ready
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, held only while needRefreshAction is true; null until the options
     * menu is created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it; saved across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Chooses in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; cleared by its OK button or cancel, and used in
     * onCreate to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    private PlaybackTimer cacheClient;
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it once and the share actions pass it to
     * ColorUtils.getAppName for the fallback text.
     */
    int themeResId = -1;

    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still on its
     * way; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both building and handling of the context menu entries; with the values set
     * here only the share and track info entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * One Toast reused by showToast, so quick taps replace the text shown instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColors overwrites textColor and accentColor from the theme
     * or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private String statusText;
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; the info loaders post
     * their results through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connection it takes the service, refreshes the now-playing views, and reconciles
     * playlists: if the service already holds a non-empty playlist that is the same as this one,
     * the activity adopts the service's instance; if the service holds none or an empty one, the
     * activity hands its own over. Any other playlist in the service is left alone. Cache sync
     * starts last because it needs the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused track of this playlist makes the time blink right away, since no
            // STATE_CHANGED broadcast is sent for a state that already holds.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's object means the service, the activity and the
                        // adapter share one playlist, so index changes made by the service are
                        // seen by the list.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so this screen's playlist
                    // becomes its playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A start requested before the service was ready runs here, once, with the first
                // track.
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
            // Only starts a sync when the cache service is connected as well; whichever connection
            // arrives second triggers it.
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, points it at this screen's cache file, and tries a cache sync,
     * which starts only if the audio service is connected too.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("Radio191017_cache.dat");
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the timer client along with the service connection.
            cacheClient = null;
        }
    };

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // All three conditions must hold: both services connected and no sync started yet. The
        // task reads activity fields from its background thread, so activity is set before
        // execute.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. With blinkVisible starting
     * false, the first tick hides the view and sets the flag to true, the next tick shows it, and
     * so on until stopBlinking.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar (when one is found) and in the time
     * view, then reposts itself after 1000 ms while the service is playing; once playback stops it
     * simply stops reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time falls back to
                    // "0:00".
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, artist, album and year present ones are
     * joined in brackets: title "Song", artist "A", year "1999" and no album give "Song (A,
     * 1999)". When showsUrl is true the URI is added after a space. Without a title the URI alone
     * is used, or "" if there is none. The result is always passed through the listening_to format
     * string.
     */
    private String buildListeningText(AudioItem item) {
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
                // The URL is only added in the branch where a title exists; without a title the
                // text already is the URI.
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
     * The local playlist and the service's playlist may be different objects, so the mode is
     * written to both, then stored under "PLAYLIST_MODE" in the AudioActivity preferences file. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist field is set
     * directly; the mode is then stored under "REPEAT_MODE" in the same preferences file used for
     * the shuffle mode.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; in every other
     * case play is shown, so a service playing another playlist leaves this screen offering play.
     * Button views are looked up lazily because onStop does not clear them but onCreate may not
     * have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty URI and a file present at the cache's local path
     * for that URI.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Creates the adapter with the radio row layout the first time and later only swaps its
     * playlist. The scroll position comes back from the "listIndex" value that savePlaybackState
     * writes in the activity's own preferences.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio191017));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int currentIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            // The pending start plays the first track only when the service is stopped, or paused
            // on a different playlist; a paused track of this playlist is left to resume. The flag
            // is cleared either way so it fires once.
            if (pendingTrackStart && playlist != null && audioService != null) {
                boolean currentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentService)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * False whenever the service or the local playlist is missing; otherwise it asks the playlist
     * whether the service's playlist is the same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is forced visible because the timer may have stopped on an invisible phase; with no
     * time view the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again here because onStop sets the field to null.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. When
     * the service holds a playlist that differs and is not the same list as the new one, the
     * method returns without handing anything over, so a service busy with another playlist keeps
     * it. With no service playlist the new one is given over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one actually
                    // playing; otherwise the playing item is searched in the new list, first by
                    // identity and then by URI. Example: the service says index 2 but plays
                    // another track that sits at index 5 of the new list, so 5 is used; if neither
                    // search finds it, -1 leaves the new index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list reflects it when shown.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist; for any
     * other playlist every broadcast is ignored, so this screen's controls stay idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the name of a PlaybackState constant; Enum.valueOf
                    // throws for null or any other text.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // If the title shows anything other than the "no track" text it is
                            // blanked; a null statusText or the "no track" text itself is kept.
                            // Example: after stopping "Song A" the title becomes empty.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                // Clear the title but keep the "no track" text
                                setTrackTitle("");
                            }
                            break;

                        // While a track is preparing, pause is shown and the time reads "0:00"
                        // until position broadcasts arrive.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every row is rebound after a state change so the list reflects the new state
                    // of the current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {

                    if (progressSeekBar != null) {
                        // A missing position extra reads as 0 and shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the "no track" string; while stopped, a title
                    // other than "no track" is blanked instead of replaced, matching the Stopped
                    // case above.
                    String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (!(statusText == null || statusText.equals(getString(R.string.no_track))))) {
                        // Clear the title but keep the "no track" text
                        text = "";
                    }
                    setTrackTitle(text);

                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local one
     * and is pushed to the service, a failed load falls back to expanding from resources, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked against the old local playlist before it is replaced: playback continues
                // when the service has no playlist or plays this one.
                boolean continuePlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        continuePlayback = true;
                    }
                }

                // The repeat mode is reset to OFF on every load, while the shuffle mode is carried
                // over from the playlist being replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through a static field rather than through the
                // broadcast extras.
                Playlist newPlaylist = Radio191017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the view is refreshed so the list can show the
                    // service's current track, and the playlist is saved afterwards with those
                    // values.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (continuePlayback) {
                        // audioService is non-null here because continuePlayback can only be true
                        // when it was.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as a load, but without saving here: expandPlaylist asks the
                // manager to save after expanding.
                boolean continuePlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        continuePlayback = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Load the playlist
                Playlist newPlaylist = Radio191017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (continuePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    /**
     * Runs off the main thread and walks the local playlist to bring each cache record in line
     * with the player: downloaded flags are cleared where the cache setting or a missing file says
     * so, queued downloads are resumed, stale PLAYING or STREAMING marks are set to STOPPED, and
     * the current track is marked STREAMING, PLAYING or PAUSED. It returns whether any record
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by refreshCache before execute; the task reads the activity's fields through it.
         */
        Radio191017 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // deleteUnused holds isCacheEnabled and resumeQueued holds isAutoDownloadEnabled;
                // both are read once per run.
                boolean deleteUnused = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, currentTrack is never used on
                        // its own: both checks below also test currentPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    boolean currentTrack;
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            currentTrack = (item.isSameAs(currentItem));
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A downloaded record is cleared unless the cache is enabled and
                                // its file exists. Example: cache disabled clears every downloaded
                                // flag; cache enabled clears only records whose file is gone.
                                if (cacheItem.downloaded && !(deleteUnused && activity.cacheFileExists(fromUri))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records restart only when auto download is on and the
                                // item is downloadable and not a live stream.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (currentPlaylist && currentTrack) {
                                // The current track's mark follows the service; when it is neither
                                // playing nor paused nothing is written.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags can be checked; no
                    // playing marks are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(deleteUnused && activity.cacheFileExists(fromUri))) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                // Rows are only redrawn when some record changed.
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * playlist. The title is fetched only when trackTitleView is null, which playTrack and onStop
     * arrange, so a stale title is replaced on the next call.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the progress updater after one second; it keeps itself going
                        // while the service plays.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static field before the service is started,
     * so the SAVE action finds it; it is written under the fixed JSON file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.SAVE",
                null, this, Radio191017_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191017_playlist.json");
        Radio191017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Before API 23 no special permission is needed, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write settings screen for
     * this package with request code 50, answered in onActivityResult. Cancel, any other button,
     * or dismissing the dialog forgets the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Needs the external storage permission before calling setRingtone. The permission request
     * code is the ringtone type (1, 2 or 3), so onRequestPermissionsResult can tell which sound to
     * set. With the permission already granted, the 1–3 code is mapped to the RingtoneManager type
     * at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a message that this permission is required, then request it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field, which was set at the top of this
                                        // method to the same ringtoneType.
                                        ActivityCompat.requestPermissions(Radio191017.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // The menu codes 1, 2 and 3 map to ringtone, notification and alarm; any other value
            // does nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1–3 are the ringtone types passed by setRingtoneWithPermission; the sound is
     * set only when the first result is a grant, and an empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending request is cleared after every result, whether granted, refused or for
        // another request code.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Code 50 is the write settings screen. The result code is not used; the permission is checked
     * again instead, and when granted the saved request continues into the storage permission
     * step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * The view is looked up again when missing, since the field may still be null when an early
     * broadcast arrives.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends its play action with
     * the track index. Nothing is sent when the adapter has no item at that index or the service
     * is not connected. Clearing trackTitleView makes updateNowPlaying fetch the new title.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already be set by onCreate; the adapter decides whether the index has
        // an item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // Without a connection the play intent is also used to bind; onServiceConnected then
            // refreshes the views. With one, the views are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191017_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        // Parent class names come from the activity_000_classes string array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the radio controls, wires the play, pause and stop buttons, sets
     * up the list, restores saved state, then either asks the playlist manager to load or builds
     * the playlist from resources at once. Services are not bound yet, so audioService is always
     * null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191017_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id given in its own XML.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (themeResId == -1) {
            themeResId = ColorUtils.getAccentColor(this);
        }

        // True when the saved state held an item whose info was being fetched or an info dialog
        // being shown.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back before any service data arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingTrackStart = false;
        // Only one load or expansion runs at a time: when the manager is already busy, this
        // instance waits for its broadcast instead of starting another.
        if (!Radio191017_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191017_track_types,
                    R.array.Radio191017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a one-day limit (86,400,000 ms), or 0 while
                // track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays.
                // Neither playlist nor audioService is set yet, so getPlaylistMode yields
                // SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191017/radio_playlist_682037_622020_191017";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio191017_track_files,
                        R.array.Radio191017_track_titles,
                        R.array.Radio191017_track_descriptions,
                        R.array.Radio191017_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // The service is not connected yet, so this only creates the adapter and restores
                // the scroll position.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are recomputed; after a rotation they come from the
                // saved state instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191017_track_types,
                        R.array.Radio191017_track_files);
            }
            // An expansion in progress shows the refresh animation; PLAYLIST_EXPANDED later stops
            // it.
            if (Radio191017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service only when it is connected; prev and next move the service when it plays this
     * playlist and otherwise only move the local index.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The playlist is handed over before playing so play always applies to
                        // this screen's list, starting at its current index or 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // With the service on another playlist, only the local current index moves and the
                // list is redrawn; nothing starts playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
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
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button
                    // toggles between the two.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist OFF is
                    // assumed, so the first tap sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;

            }
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; every failure
     * is reported with a long toast. On success SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored before the view lookup so the title is saved and restored even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the telephony service is unavailable or reports any phone type other than NONE.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else, including the 1–3
     * menu codes; setRingtone only passes RingtoneManager values.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index means no row, so nothing plays.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. The track info entry needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Splits a context choice by group id, with the item id as the track index; -1 goes to the
     * superclass. Groups 1–3 set sounds, 4 shares, 6 shows track info, 11–13 download or cancel,
     * 14–18 play, pause, stop or reset progress, 19 deletes the cached file. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        boolean result;
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write settings permission is checked first; the storage permission
                        // is checked afterwards inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildListeningText(item);
                                // Falls back to a text naming the app when the built text is
                                // empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // dialog 3 starts the matching loader.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // fallback below; without a bound cache service the download is
                                // started by intent.
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item.uri);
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
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing track the service is reset as well as the cache
                        // progress; for other rows only the cache progress goes back to 0, which
                        // needs the cache service. The list is redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deletes directly when the cache service is bound, otherwise by
                                // an intent to it.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with its START action and the cache service, then registers the
     * three receivers. Each receiver field is null after onStop, so each is registered once per
     * start. updateNowPlaying does nothing until the service connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // serviceBinding stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindService = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
            bindService.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(bindService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();

    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, under "listIndex" for
     * refreshPlaylistView, plus the playlist's state name and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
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
     * Seeds the manager with an empty playlist carrying this screen's path, modes and owner, then
     * sends the resource array ids and file name with a request to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        // Start the expand action
        Intent intent;
        intent = new Intent("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191017_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191017/radio_playlist_682037_622020_191017";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Keeps the current shuffle mode for the rebuilt list; repeat starts OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio191017_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191017_track_files);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191017_track_titles);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191017_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191017_track_types);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191017_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file within the given age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {

        Intent serviceIntent = new Intent("com.mivorio.dev622020.app682037.Radio191017.PlaylistManager.action.LOAD",
                null, this, Radio191017_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191017_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);

    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag so a menu created later does not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the title color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * A textColor of -1 means take the color from the toolbar theme attribute; if that attribute
     * is not found, the previous color stays. Play, pause and stop are tinted with SRC_IN, and the
     * title and time text get the same color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int resolvedTheme = ThemeUtils.getSwatch(this, toolbarTheme);
                this.textColor = ThemeUtils.getColor(resolvedTheme);
            }
        } else {
            this.textColor = textColor;
        }

        // Initially the same
        accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int defaultTheme = ThemeUtils.getSwatch(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(defaultTheme, this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Cancels a running info loader, stops the blink timer and drops the service reference; the
     * service itself was already unbound in onStop.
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
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * sync is cancelled and cleared so the next connection can start a new one. Both services are
     * unbound and all receivers unregistered, and the cached views are cleared so they are looked
     * up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio191017_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        progressSeekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status expands again, a SAVED status
     * reloads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null messages are ignored.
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
     * Returns true for handled items; items left false also go to the superclass. Refresh saves
     * the scroll position first, so the list returns to it once the expanded playlist is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String text = "";
                // With a track in the service the text uses the now-playing line unless it is the
                // "no track" text, plus the URI when showsUrl is true; otherwise the local current
                // item is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String szTrackTitle = audioService.getNowPlayingText();
                    if (szTrackTitle != null && szTrackTitle.length() > 0 && !szTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, szTrackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave result false, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items only act, and only count as handled, when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the radio menu; share is forced into the toolbar with its icon or removed. The
     * refresh item is kept only when needRefreshAction is true, and a refresh asked for before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;

    }

    /**
     * Stores the track info state, the flags and the title under the keys onCreate reads back; the
     * scroll offset is taken only while the info dialog is shown.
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
            View scrollingView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollingView != null) {
                trackInfoScrollY = scrollingView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * progress dialog; cancelling it cancels the loader and removes the dialog so it is built
     * again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {

            case 2: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                result = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Nothing is reset when no loader is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, Shoutcast, description) shows its heading, line and
        // text only when its field is non-empty and hides all three otherwise; the title falls
        // back to the "no title" string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View infoLayout = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoLayout = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoLayout = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoLayout = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Dialog 3 picks a loader for the stored item: Shoutcast lookup for live streams,
            // asset or file metadata otherwise. A live stream whose URI matches lastBadHtml skips
            // the lookup and shows an empty result.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio191017TrackDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetFilePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put before the asset name: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the fallback below.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);
                            assetTask.execute(assetFd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                // Show what is known about the item without file metadata
                                mainHandler.post(new FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask localTask = new FileInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                // Unable to get the item: the progress dialog is removed and a toast tells so.
                mainHandler.post(new Radio191017TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
     */
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
     */
    void updateTrackMenu() {
        removeDialog(2);
    }

    /**
     * Called with a loader's result. The task and item are cleared at once, while the dialogs
     * change on the main thread: the progress dialog goes, the fields are filled, and dialog 2
     * opens at the top through onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Do this after the dialog is displayed
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a non-empty result the song title follows the item title after a blank line, e.g.
     * "Station", blank line, "Tune", and the Shoutcast text lists status, listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are always set empty, so those
     * sections stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by reference, so only that exact object counts as no
        // result.
        if (result != null && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak
                        + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineBreak + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or for the one stored in lastBadHtml.
     */
    private boolean hasNewHtml(String shoutcastUri) {
        return shoutcastUri != null && !shoutcastUri.equals(lastBadHtml);
    }

    /**
     * One click listener serves OK and Cancel, told apart by `which`; back or touching outside
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, clickListener)
                .setNegativeButton(R.string.button_cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

}
