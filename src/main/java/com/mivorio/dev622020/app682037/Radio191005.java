/*
 * Shows a radio station list and controls playback by driving a bound AudioService and
 * AudioCacheService, while Radio191005_PlaylistManager loads, expands and saves the playlist in
 * the background. onCreate either builds the playlist at once from array resources or asks the
 * manager for it, and the manager answers with broadcasts that PlaylistManagerReceiver turns into
 * the shared playlist field, the list adapter and the service's playlist. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so the audioService,
 * audioCacheService and playlist fields are the state every handler reads. Track info runs in two
 * dialogs: a context-menu choice sets trackInfoItem and shows the progress dialog, onPrepareDialog
 * starts a fetch task, and showTrackInfo fills the trackInfo fields and opens the info dialog.
 * Setting a ringtone first checks the write-settings permission, then the storage permission, then
 * starts SetRingtoneService.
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

/**
 * The activity handles the clicks on its own play, pause, stop, previous, next, shuffle and repeat
 * controls, and it also receives the taps and context-menu requests from the rows of
 * PlaylistAdapter.
 */
public class Radio191005 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sEnabled = true;
    /**
     * This checker is static, so every instance of the screen shares it; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ActivityNavigationHelper sParentChecker = new MivorioActivity.ActivityNavigationHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holds the fetch that is running for the track-info dialog. showTrackInfo, onDestroy and
     * cancelling the progress dialog clear it, and the last two also cancel the fetch.
     */
    Cancelable trackInfoTask;
    private View trackInfoView;
    /**
     * The track-info strings are what onPrepareDialog puts into the info dialog.
     * onSaveInstanceState writes them out and onCreate reads them back, so the dialog can be
     * rebuilt with the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onPrepareDialog applies it, and new info resets it to 0 so the dialog opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * A non-null value means a track-info fetch is in progress for this item. onSaveInstanceState
     * saves it under "GettingTrackInfo", and onCreate reads it back to decide whether to skip the
     * age limit on the saved playlist.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is meant to be open. The dialog's OK button and cancel listener
     * set it to false, so the dialog is not rebuilt after a rotation once the user has closed it.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml compares a stream uri with this value, and on a match the Shoutcast fetch is
     * skipped and the dialog shows an empty result. It is volatile, so a write made on any thread
     * is seen by the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a ringtone request that was waiting for that permission.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;
    /**
     * The three permission constants each do three jobs: they are the context-menu group ids, the
     * request codes passed to requestPermissions, and the pending type that
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * The file name goes to the playlist manager for LOAD, EXPAND and SAVE, so every request made
     * from this screen reads and writes the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio191005_playlist.json";
    private static final String PLAYLIST_EXTRACT_PATH = "Radio191005/radio_playlist_682037_622020_191005";
    private static final String CACHE_FILENAME = "Radio191005_cache.dat";
    /**
     * Used as the name of the shared-preferences file that holds the REPEAT_MODE and PLAYLIST_MODE
     * choices. Per-activity values such as the scroll position go to getPreferences instead.
     */
    private static final String PREFS_KEY_APP = "com.mivorio.dev622020.app682037.AudioActivity";
    /**
     * -1 means not yet resolved; onCreate fills it from the theme. It is later passed to
     * ColorUtils.getAppName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * A pending ringtone request, kept while the user answers a dialog or a system screen. -1 in
     * either field means nothing is waiting, and every outcome (grant, denial, cancel) sets both
     * back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private PlaybackTimer trackInfoLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatch;
    /**
     * bindRequested is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice. serviceBound is set only when the connection is up.
     * onStop unbinds and clears both so that the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean configChanging;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * refreshCache starts a task only while this is null, so at most one cache pass runs at a
     * time. Only onStop cancels and clears it, so a task that has finished still blocks a new pass
     * until the next onStop.
     */
    private UpdateCacheTask cacheUpdateTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True when the track arrays call for expansion by the playlist manager. In that case the
     * playlist arrives by broadcast, and onStop and onRestart save and reload it. When false,
     * onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Records that progress on the refresh item was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once the item is available.
     */
    private boolean startProgressOnReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu altogether.
     */
    private boolean needRefreshAction;
    /**
     * Ringtone, notification and alarm entries are offered only when their flag is true; sharing
     * defaults to on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private MenuItem refreshMenuItem;
    /**
     * Last text shown in the title area. It is compared with the no_track string to decide whether
     * to blank the title, and it is saved across rotation.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * The Handler is created with the activity on the main thread, so every runnable posted to it
     * from a fetch callback runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible. Every place that stops
            // the blinking also sets the view back to VISIBLE, because a stop can land while it is
            // hidden.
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
     * Receives playback broadcasts from the audio service and updates the seek bar, the time, the
     * title and the play/pause buttons. onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Interested only in messages about the playlist currently being played.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws when the extra is null or names no constant, so the
                    // service must always send a PlaybackState name in this extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            // onStop clears progressBar, so a Stopped broadcast that arrives after
                            // a restart looks the seek bar up again before resetting it to 0.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // When playback stops, the title is blanked unless it already shows
                            // the no_track text; that placeholder is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The same position value drives the seek bar and, through TimeFormatter,
                        // the time text. When the seek bar is gone only the text is updated.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text always becomes no_track. A real text received while
                    // the service is Stopped is replaced by "" unless the status already shows
                    // no_track, so a late title does not appear after a stop.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, blank the text unless the status shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. An error without a message leaves the
                    // title as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager, and
     * turns them into the playlist field, the list view and the service's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old playlist. It is true only when the service has no
                // list or has this screen's list, so a different station list in the service is
                // left alone.
                boolean needToReplacePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is always reset to OFF when a playlist is loaded. Shuffle is carried over
                // from getPlaylistMode, which reads the old playlist, then the service, then falls
                // back to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191005_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist straight back through the manager, with the
                    // repeat and shuffle modes that were just applied.
                    savePlaylist();
                    if (needToReplacePlaylist) {
                        // audioService cannot be null here, because needToReplacePlaylist is true
                        // only when it is set.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Start blinking if playback is already paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, so expand the default playlist from the resources.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without saving: the EXPAND request already asked
                // the manager to save through SAVE_AFTER_EXPANDING.
                boolean needToReplacePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191005_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (needToReplacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress always
                // ends when an expansion finishes.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (err != null) {
                    // Only ERROR_EXPANDING needs handling: it ends the refresh progress the same
                    // way a finished expansion does.
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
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
    // Hands a new playlist to the player, keeping the player's current track selected in it.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list matches the playlist field, the index search is skipped
                // and only the playback state is copied over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int idx = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri.
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        // Select the item the player is playing.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Setting the playlist resets the player's state. Set that back
                // as well.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Get playback mode from settings (stream or cached)
        playerType = PodcastPreferences.getPlayMode(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding through an explicit START action intent, with the player-type extra set to
            // 3, the same value this activity writes to audioService.playerType everywhere else.
            Intent service = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and its connection calls refreshCache too, so the
        // cache pass starts once both services are up, in whichever order they connect.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen to certain broadcasts from the audio service, the ringtone service and
        // the playlist manager.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null here, so this does nothing; the connection
        // callback updates the UI once the service arrives.
        updatePlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Save a copy of the playlist.
        if (playlistExpandable) {
            // Skips the save when the manager is already writing, so two saves of the same file
            // are not queued.
            if (!Radio191005_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling here lets the cache loop stop at its next isCancelled check, and clearing the
        // field lets refreshCache start a fresh pass after the next bind.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // The audioService field is not cleared here, so other code can still reach the service
        // object until onDestroy sets it to null.
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Remove references to views that are not currently needed
        trackTitleView = null;
        progressBar = null;
        // Collapses the refresh item and clears startProgressOnReady, so progress is not replayed
        // when the menu is built again.
        hideRefreshAction();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any outstanding track info request
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder hands over the service through its serviceReference, which gives this
            // activity a direct object to call instead of going only through intents.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the title, time and buttons from the service state as soon as the
            // connection is up.
            updatePlaybackUi();
            // Start blinking if playback is already paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            // Pass the playlist to the player.
            if (playlist != null && audioService != null) {
                Playlist listInService = audioService.getPlaylist();
                // A non-empty list in the service wins when it is the same station list: the
                // activity adopts the service's object, so both sides share one selection and one
                // state. A different non-empty list is left untouched. An empty or missing list is
                // replaced with this screen's playlist.
                if (listInService != null && listInService.size() != 0) {
                    // If the service holds the same playlist, use its copy.
                    if (playlist.isSamePlaylist(listInService)) {
                        playlist = listInService;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInService);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Calling refreshCache here covers the case where the cache service connected first.
            refreshCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The cache file is set before the cache pass starts, so the task reads this screen's
            // cache records.
            audioCacheService.setCacheFile(CACHE_FILENAME);
            refreshCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the flag and the loader are cleared; audioCacheService keeps the old object.
            trackInfoLoader = null;
        }
    };
    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // Needs both services. Whichever connection arrives second starts the task, and a task
        // that is still held blocks any further pass.
        if (audioService != null && audioCacheService != null && cacheUpdateTask == null) {
            cacheUpdateTask = new UpdateCacheTask();
            cacheUpdateTask.radio = this;
            cacheUpdateTask.execute();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191005_activity_title);
        // The controls stub must be inflated before the buttons can be found and wired, and before
        // the time and title views are looked up.
        layoutPlayControls();
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // In case we were in the middle of retrieving track info.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Treated as a track-info restore if a fetch was in progress or the info dialog was
            // open when the state was saved.
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            // These are used to re-create the dialog on rotation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // This is used to save/restore the scroll position when the dialog is re-created
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle stores the text in statusText again, so the restored value stays
                // the current status.
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        pendingAutoPlay = false;
        // While the manager is still busy with an earlier request, a new one is not sent; its
        // broadcast will deliver the playlist instead.
        if (!Radio191005_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191005_track_types, R.array.Radio191005_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built here on the UI thread from the four
                // array resources and shown at once, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_EXTRACT_PATH;
                expander = expander.addTracks(this, R.array.Radio191005_track_files, R.array.Radio191005_track_titles,
                        R.array.Radio191005_track_descriptions, R.array.Radio191005_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After a rotation, playlistExpandable and needRefreshAction have already been
            // restored from the saved state, so they are worked out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191005_track_types, R.array.Radio191005_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress on the refresh action while the playlist manager is busy.
            if (Radio191005_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, a playlist that was expanded is expanded again from
        // resources, and a saved one is reloaded with the same one-day limit. Any other status
        // leaves the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191005_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is running; onCreate treats its presence as a fetch in
        // progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // This saves the current scroll position so that when the dialog is re-opened on rotation,
        // the scroll position will be restored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These are used to re-create the dialog on rotation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that a configuration change is in progress.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the item is forced into the toolbar with a share icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept so that showRefreshAction can expand its action view later.
            // A progress request made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // The share text comes from the playing track when there is one. Example: the
                // now-playing text is "Song" and the item shows its url, so the text is
                // listening_to("Song") followed by a space and the item's uri. The no_track
                // placeholder is never used as a name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem selectedItem = playlist.getCurrentItem();
                    description = describeTrack(selectedItem);
                }
                // Fall back to a generic text if there's no description.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as an intent for its own stop action,
                    // so the service handles it like a stop from any other place.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can scroll back to it
                // when the expanded list comes back.
                savePlaybackPosition();
                loadPlaylistFromResources();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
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
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }
        // Items that return false here, including the shuffle choices, are passed on to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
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
            // The ringtone entry also needs a phone radio, the same rule setRingtoneFromTrack
            // applies.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        // The item id is the row position; NO_POSITION means there is no row, so the superclass
        // handles the item.
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    if (ringtoneAllowed) {
                        // The write-settings permission is checked first. Without it the request
                        // is stored and the settings screen is offered, and onActivityResult
                        // continues with the storage-permission step.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    break;
                // The share text for a row always comes from describeTrack, with the generic app
                // text as fallback. A missing playlist or item shows an error toast and sends
                // nothing.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String description = describeTrack(selectedItem);
                                // Fall back to a generic text if there's no description.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
                // start the right fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Downloads only items that are downloadable and not live streams. With
                        // the cache service bound the call goes to it directly; otherwise a
                        // DOWNLOAD intent starts the service with the uri and AUTOPLAY set to
                        // true.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Same as the previous group, except that AUTOPLAY is false, so the
                        // download does not start playback.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when the service holds this station list
                        // and the row is the current one, so they never act on another list's
                        // track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets the saved position to 0. For the current row of the playing list
                        // the service is reset as well. The list is redrawn only when something
                        // was actually reset.
                        boolean itemChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            itemChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file, through the bound service if there is
                                // one or else through a DELETE intent.
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly; every handled group
                    // falls through to handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, the playback state and the current track each time the screen
        // pauses.
        savePlaybackPosition();
        configChanging = false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen. A pending request continues only if the
            // permission is now granted and both pending values are set; otherwise the pending
            // request is dropped.
            case REQUEST_ACTION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // The request code is the pending type, so each grant maps to its RingtoneManager
                // type. The track index comes from pendingTrackIndex, stored before the request
                // was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes handled by the superclass, so a stale request
        // never fires later.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191005_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stored before the dialog opens, because the grant arrives later in onActivityResult,
        // which reads these fields.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // Explain why the app needs to modify system settings before opening the settings screen.
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package; when the user comes back,
                        // onActivityResult is called with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                        startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    // Check whether the app may write system settings.
    private boolean canWriteSettings() {
        boolean havePermission;
        // Settings.System.canWrite is available from API 23. Below that the permission is granted
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            havePermission = Settings.System.canWrite(this);
        } else {
            havePermission = true;
        }
        return havePermission;
    }
    // check that the WRITE_EXTERNAL_STORAGE permission has been granted, and if not, request it.
    private void checkPermissionAndSetRingtone(final int type, final int index) {
        // Stored first, because a grant arrives later in onRequestPermissionsResult, which reads
        // pendingTrackIndex.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Show explanation only if user has denied the request before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio191005.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // values are cleared.
            switch (type) {
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    // Ask the playlist manager to load the saved playlist, if it isn't older than the given age.
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager replies with PLAYLIST_LOADED when a fresh enough saved file exists and with
        // PLAYLIST_NOT_LOADED otherwise; the receiver then expands from resources.
        Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.LOAD", null, this, Radio191005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so each caller tells them apart by the
        // button constant passed to onClick.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // The service is given this playlist before the play intent, so play always acts on
            // this screen's list. The index sent is the current selection as it is (possibly -1),
            // or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local selection moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, and toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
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
        }
    }
    private void applyToolbarColor(int argb) {
        // -1 means take the color from the toolbar theme. If the theme attribute does not resolve,
        // toolbarColor keeps its previous value.
        if (argb == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, theme));
            }
        } else {
            toolbarColor = argb;
        }
        // Default the toolbar accent color to the toolbar color.
        toolbarAccentColor = toolbarColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, theme), toolbarColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the toolbar color; the
            // title and time text get the same color.
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            iv.setColorFilter(toolbarColor, mode);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            iv.setColorFilter(toolbarColor, mode);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            iv.setColorFilter(toolbarColor, mode);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged. The text color is applied
        // either way, and -1 there again means take it from the theme.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        String message;
        String state = Environment.getExternalStorageState();
        // Each check that fails shows a toast and stops: storage mounted, playlist present, valid
        // index, not a live stream, and a phone radio for the ringtone type only.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = (playlist != null && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item, the playlist folder and the sound type. Its result
                // comes back as a broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one. If no fetch is held, cancelling does nothing else.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Called to setup a dialog before it is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == TRACK_INFO_DIALOG) {
            // Filled only when showingTrackInfo is true, from the fields set by showTrackInfo or
            // restored in onCreate.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (heading, divider line, text) is shown only when its string is
                // non-empty, and all three are hidden otherwise, so empty fields leave no gaps.
                // The same pattern repeats for album, year, Shoutcast and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the last scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses the fetch by item type: live streams query Shoutcast, assets are read
            // through an asset descriptor, and anything else goes to FileInfoTask with its uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml is not queried again; the dialog opens at
                    // once with an empty result.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio191005TrackLoadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Radio191005TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            String base = (playlist != null) ? playlist.folder : null;
                            String path;
                            // Asset path example: folder "radio" and uri "a.mp3" give
                            // "radio/a.mp3"; a null or empty folder gives just "a.mp3".
                            if (base == null || "".equals(base)) {
                                path = name;
                            } else {
                                path = base + "/" + name;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed. The catch then shows the item's title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191005TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the progress dialog is removed and a toast tells so.
                handler.post(new Radio191005ToastRunnable(this));
            }
        }
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts. Example: title "Song",
        // album "Live", no artist, year "1999" gives "Song (Live, 1999)". With no title, the uri
        // alone is used. The result is always wrapped in the listening_to string.
        String insertStr = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                insertStr += trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    insertStr += " (";
                    if (hasAlbum) {
                        insertStr += album;
                        if (hasArtist) {
                            insertStr += ", " + artist;
                        }
                        if (hasYear) {
                            insertStr += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        insertStr += artist;
                        if (hasYear) {
                            insertStr += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        insertStr += year;
                    }
                    insertStr += ")";
                }
                // When the item shows its url, the uri is appended after a space.
                if (item.showsUrl()) {
                    if (insertStr.length() > 0) {
                        insertStr += " ";
                    }
                    insertStr += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    insertStr = item.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, insertStr);
        return msg;
    }
    private boolean isPlayingThisPlaylist() {
        // True only when the service holds the same station list as this screen; most UI updates
        // check this so they ignore another list's playback.
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE means the device has no phone radio, so ringtone choices are hidden and
        // refused.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // Without a telephony manager, assume phone service is available.
        return true;
    }
    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as its click and menu listener;
        // later calls only swap in the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191005);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved under listIndex by savePlaybackPosition, or to the top
                // if nothing was saved.
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Auto-play starts the first track when the service is stopped, or when it is paused
            // on some other list.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean currentPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !currentPlaylistIsLoaded) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }
    private void playTrack(int trackIndex) {
        // The selection is set first, so the adapter lookup and the service both see the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A null item, from a bad index or a missing adapter, leaves playback untouched.
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // writes the title only when that view is null.
            trackTitleView = null;
            // When rebinding if necessary, the service connection will update the UI
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // Applied to the service, the local playlist and preferences. commit writes at once. Menu
        // choices pass a null text, so no toast is shown for them.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the setting in Shared Preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY_APP, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Unlike repeat, shuffle is written straight into the service's playlist object as well as
        // the local one, then saved as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist otherList = (audioService != null) ? audioService.getPlaylist() : null;
        if (otherList != null) {
            otherList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY_APP, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }
    private void showToast(String message) {
        // One Toast is reused, so quick taps replace its text instead of queueing several toasts.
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
    private void showRefreshAction() {
        // If the menu item is not ready yet, the request is stored in startProgressOnReady and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, together with the playlist's
            // state name and current index.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority order: the local playlist's mode, then the service's, then SEQUENTIAL.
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
    private void loadPlaylistFromResources() {
        // The manager is handed a playlist built from the expander settings without calling
        // addTracks, plus the array resource ids to expand. It replies with PLAYLIST_EXPANDED or
        // ERROR, and both end the progress shown here.
        Intent service = new Intent("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191005_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_EXTRACT_PATH;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio191005_PlaylistManager.setPlaylist(expander.build());
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191005_track_files);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191005_track_titles);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191005_track_descriptions);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191005_track_types);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshAction();
    }
    private void savePlaylist() {
        // The playlist is passed through the manager's static setter before the SAVE intent, so
        // the manager finds it when the intent arrives.
        Intent service = new Intent("com.mivorio.dev622020.app682037.Radio191005.PlaylistManager.action.SAVE", null, this, Radio191005_PlaylistManager.class);
        service.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio191005_PlaylistManager.setPlaylist(playlist);
        startService(service);
    }
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this list. A position of -1 shows "0:00". While
        // playing, progressUpdater is scheduled one second later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    private void updatePlayButtons(boolean playing) {
        // The buttons show play only when the service is playing another list, so this screen
        // never shows pause for a track it does not own. Play and pause are always opposite.
        playing = playing && isPlayingThisPlaylist();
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
    private void setTrackTitle(String text) {
        // Remember the status text so it can be restored later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other value throws.
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    // Set up the play controls if the layout provides them to this screen.
    private void layoutPlayControls() {
        // The stub is replaced by radio_controls. With NO_ID the inflated root keeps the id from
        // its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields and this activity handles their clicks in onClick.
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
    }
    /**
     * Runs off the UI thread and reads the activity's fields through radio. It matches the cache
     * records to the player and the files on disk, returns whether any record changed, and
     * onPostExecute redraws the list if so.
     */
    final class UpdateCacheTask extends AsyncTask {
        Radio191005 radio;

        @Override
        protected final void onCancelled() {}
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean found = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // needAutoDelete comes from isCacheEnabled. When it is false, fileExists stays
                // false, so every downloaded flag is cleared.
                boolean needAutoDelete = CachePreferences.isCacheEnabled();
                boolean needAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isCurrentList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row here counts as selected.
                    AudioItem selectedItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on every item, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSelected = item.isSameAs(selectedItem);
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // Clear the downloaded state if the file no longer exists
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (needAutoDelete && radio.audioCacheService != null) {
                                        if (key != null && key.length() > 0) {
                                            File cachedFile = new File(radio.audioCacheService.getLocalPath(key));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        found = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record starts downloading when auto-download is on and
                                // the item is downloadable and not a live stream. Any other record
                                // still marked PLAYING or STREAMING is set to STOPPED unless it is
                                // the selected track of the playing list.
                                if (needAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentList || !isSelected) {
                                            radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            found = true;
                                        }
                                    }
                                }
                            }
                            // The current track gets the service's state: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. A stopped service leaves the
                            // record as it was.
                            if (isCurrentList && isSelected) {
                                // Mark the current track with the player's state.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        found = true;
                                    } else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        found = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked against the files
                    // on disk.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // Clear the downloaded state if the file no longer exists
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (needAutoDelete && radio.audioCacheService != null) {
                                        if (key != null && key.length() > 0) {
                                            File cachedFile = new File(radio.audioCacheService.getLocalPath(key));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(found);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list, and the list is redrawn only when a record
            // changed.
            if (!isCancelled()) {
                Boolean changed = (Boolean)result;
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Dialog ids passed to showDialog and removeDialog; 2 is the info dialog and 3 is the progress
     * dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Polls the service position once a second while it plays, and stops rescheduling itself once
     * playback stops. It posts on the seek bar when there is one, otherwise on the time view. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // While playing, update again in 1 second
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // While playing, update again in 1 second
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The fetch listeners call this with the result. The task fields are cleared at once, and the
     * dialog work is posted to the main-thread handler so it runs on the UI thread.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A real result adds a Shoutcast block: online or offline, current and unique
                    // listeners, peak, maximum and bitrate, one per line. When the stream reports
                    // a song, the title is the item title, a blank line, then the song.
                    if (result != null && result != LoadResult.empty()) {
                        String EOL = System.getProperty("line.separator");
                        StringBuilder sb;
                        if (result.getSongTitle().length() > 0) {
                            sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(EOL);
                            sb.append(EOL);
                            sb.append(result.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        sb = new StringBuilder();
                        sb.append((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so only the title, the
                    // Shoutcast block and the description can be shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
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
        updatePlayButtons(audioService != null && audioService.isPlaying());
    }
    /**
     * A non-null uri counts as new unless it equals lastBadHtml. Example: with lastBadHtml null,
     * every stream uri is new; once it holds a uri, that stream shows empty info.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }
}
