/*
 * Shows a list of audio tracks and streams, keeps it in a Playlist and drives playback through a
 * bound AudioService, while a bound AudioCacheService keeps per-track download records. onCreate
 * either builds the playlist at once from resource arrays or, when Playlist.isExpandable says so,
 * asks Radio191021_PlaylistManager to load or expand it and waits for that service's broadcasts.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the shared fields audioService, cacheService and playlist are only fully
 * usable between those calls. Commands go out as intents to the audio service, and state, position
 * and now-playing text come back as broadcasts, which are applied only when the service's playlist
 * matches this one. Per-track context menus lead to a track-info fetch shown in dialogs 3 and 2,
 * and to a permission chain that ends in setting a track as ringtone, notification or alarm sound.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev622020.app682037.AudioService.PlaybackState;
import com.mivorio.dev622020.app682037.Playlist.AdvanceReason;
import com.mivorio.dev622020.app682037.Playlist.ExpansionMode;
import com.mivorio.dev622020.app682037.Playlist.PlaylistExpander;
import com.mivorio.dev622020.app682037.Playlist.ShuffleMode;
import com.mivorio.dev622020.app682037.Playlist.RepeatMode;
import com.mivorio.dev622020.app682037.PlaylistAdapter.TrackClickListener;
import com.mivorio.dev622020.app682037.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

public class Radio191021 extends MivorioActivity 
implements View.OnClickListener, TrackClickListener, TrackMenuListener {

    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog copies
     * them into the views, and they are saved and restored under the TrackInfo* keys so a
     * recreated screen can show the same info again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog(3);
     * onPrepareDialog reads it to start the fetch, and clearTrackInfo, showTrackInfo, the cancel
     * listener and onDestroy clear it. It is saved as GettingTrackInfo, so a restore can tell that
     * a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is kept so that onDestroy and the progress dialog's cancel
     * listener can cancel it, and it is cleared as soon as a result or an error arrives.
     */
    Cancelable infoTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be showing. The dialog's OK button and cancel listener clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL checked by isNewErrorHtml. A live item whose URL equals this value skips the
     * network fetch and gets empty info. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is owned by the playlist manager (loaded, expanded and saved through
     * it) instead of being built here from the resource arrays. onCreate decides it and onStop and
     * onRestart check it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next place where both the playlist and a bound service are available starts
     * track 0 and clears the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh entry in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu entry whose action view is expanded to show progress while the manager expands
     * the playlist. It is null until the menu exists or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to show refresh progress that came before the menu existed. onCreateOptionsMenu
     * replays it through showRefreshIcon, and hideRefreshIcon drops it.
     */
    private boolean startProgressWhenReady;
    private static boolean firstRun = true;
    private Playlist playlist;
    private PlaybackTimer playbackTimer;
    private int toolbarColor;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * Play mode read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of stacking another toast.
     */
    private Toast toast = null;
    private static ActivityNavigationHelper navigationHelper = new ActivityNavigationHelper();
    /**
     * Color for the control bar's icons and text. applyToolbarColor overwrites it from the toolbar
     * theme or from the swatch passed to onToolbarSwatchReady.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Stays -1 until onCreate reads the accent color index. It is passed to ColorUtils.getAppName
     * to build the fallback share text.
     */
    int themeColorIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * step; both are -1 when nothing is pending. They carry the request across the write-settings
     * screen and the storage permission dialog, and every refusal or finished request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind that is under
     * way so onStart and playTrackAt don't bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the sound-type entries and share in the context menu and in their handlers. As set
     * here, the three sound gates are false and share is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Visibility to apply on the next blink tick; the blink runnable reads it and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted from the metadata listeners run
     * on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * Set by the cache connection callback and cleared in onStop after unbinding, so onStart
     * rebinds only when needed.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int lastRotation = -1;
    /**
     * Vertical scroll of the description in dialog 2. It is saved with the instance state and
     * reset to 0 whenever new info arrives, so new info opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * service's and then starts the cache sync; on disconnect it only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; get() may give null, and every
            // use below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconcile, so it only has an effect if the service already
            // plays a list matching this one.
            updatePlaybackUi();

            // A service that is already paused on this playlist gets the time display blinking at
            // once, the same as a Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState playerState = audioService.getState();
                switch (playerState) {
                    case Paused:
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
            }
            // An empty service receives this playlist. A service already on an equivalent list
            // keeps its object, and this screen adopts that object, so both share one Playlist and
            // one current index and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if  (playlist.isSamePlaylist(audioServicePlaylist)) {
                    //update the playlists
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    //update the list in the UI
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Set when a refresh asked for playback from the start; only now are both the
                // playlist and the service ready, so track 0 starts here.
                if (refreshPending) {
                    //we've got the updated playlist, can now start playing it from the beginning
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Needs both services; whichever connection finishes last is the one that actually
            // starts the sync.
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. The cache file name must be set before refreshCache,
     * because the sync reads cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("Radio191021_cache.dat");
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playbackTimer = null;
        }
    };

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // cacheTask is cleared only in onStop, so at most one sync runs between an onStart and the
        // next onStop even though both connection callbacks call this.
        if (audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            // The task reads all state through this field, so it must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // toggles the current time text while playback is paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        // Each tick applies the stored visibility and then inverts it, so the time text alternates
        // between shown and hidden until stop is called.
        @Override
        public void run() {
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
     * Returns the word lowercased with a suffix: "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        String ret = "Radio";
        return ret.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191021_activity_title);

        // The controls come from a stub so this layout can host the radio variant. With NO_ID the
        // inflated root keeps the id given by its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }
        // Each button is wired only if the inflated layout contains it, so a layout without stop
        // or pause still works.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Set when the saved state shows a track-info fetch or dialog in progress; it later forces
        // a max age of 0 for the playlist load.
        boolean wasGettingShoutcast = false;

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row set changes only through adapter updates, never the view's own size, so fixed
        // size lets the list skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColorIndex == -1) themeColorIndex = ColorUtils.getAccentColor(this);
        // Keys match those written in onSaveInstanceState. A missing key gives null, false or 0,
        // which leaves the matching feature inactive.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingShoutcast = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status line at once, before any broadcast from the service arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a restore never starts playback by itself.
        refreshPending = false;
        // If the manager is idle, this screen starts the work itself. Otherwise it only restores
        // flags and shows progress, and the manager's broadcast will deliver the list to
        // PlaylistManagerReceiver.
        if (!Radio191021_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191021_track_types, R.array.Radio191021_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted; when the
                // screen is being recreated around track info, 0 is passed instead.
                long age = !showingTrackInfo && !wasGettingShoutcast ? 86400000L : 0L;
                loadPlaylist(age);
            } else {
                // Non-expandable case: the list is built here from the four resource arrays. On a
                // fresh instance both playlist and audioService are still null here, so
                // getPlaylistMode gives SEQUENTIAL.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio191021/radio_playlist_682037_622020_191021";
                expander = expander.addTracks(this, R.array.Radio191021_track_files, R.array.Radio191021_track_titles, R.array.Radio191021_track_descriptions, R.array.Radio191021_track_types);
                expander.expansionMode = ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            // Only a fresh start reads the flags again; a restored instance keeps the values saved
            // in its bundle.
            if (savedInstanceState == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio191021_track_types, R.array.Radio191021_track_files);
            // The manager may be loading rather than expanding, so progress is shown only for an
            // expansion.
            if (Radio191021_PlaylistManager.isExpanding(this)) showRefreshIcon();
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                //Audio buttons
                case R.id.play: {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = 0;
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop are sent whatever list the service is playing; only prev and next
                // check for this playlist first.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // If the service plays this list, the service moves to the previous track.
                // Otherwise only the local index moves and the rows are redrawn to show the new
                // current row, without starting playback.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Same split as prev: the service advances when it plays this list, otherwise the
                // local index advances with MANUAL as the reason.
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // SEQUENTIAL turns into SHUFFLE and any other mode turns into SEQUENTIAL;
                // setPlaylistMode also stores the choice and shows the toast.
                case R.id.indicator_shuffle: {
                    if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat: {
                    RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so on restore a missing key means no fetch was
        // under way.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is absent and a restore reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Receives results from the playlist manager: a loaded or expanded list replaces this screen's
     * list, a failed load starts an expansion, and an expansion error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is switched
                // to the new list only if it has no list or its list matches the one being
                // replaced.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, while the shuffle mode is read before the swap so the
                // user's current choice carries over to the loaded list.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio191021_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Gives the new list the service's current track and state before the adapter
                    // shows it, so the current row stays right.
                    syncServicePlaylist(playlist);

                    updateList();
                    // Writes the loaded list back through the manager with SAVE.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the title, time and buttons and resumes blinking if the service is
                    // paused on this list, as the connection callback does.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState playerState = audioService.getState();
                        switch (playerState) {
                            case Paused:
                                if (blinkTimer != null) blinkTimer.start();
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list could not be loaded, so the list is expanded from the resource
                // arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving here because the expand request already
                // asks the manager to save afterwards.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist currentPlaylist = Radio191021_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the progress indicator even if the manager had no list to give back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //do nothing
            } else if ("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING is acted on, by ending the progress
                // indicator.
                String statusString = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the control bar: state changes set buttons, blinking and
     * title, position updates set the seek bar and time, now-playing text sets the title, and
     * errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing a list that
            // matches this one by isSamePlaylist. Another screen's playback therefore never touches these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is starting: show its title, show pause, stop blinking and
                        // reset the position to 0:00.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                            updateControlVisibility(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // field.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updateControlVisibility(false);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title unless it already reads no_track, so that
                            // placeholder stays on screen after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControlVisibility(true);
                            if(blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time display blinking; Playing and
                        // Preparing stop it and leave the text visible.
                        case Paused:
                            updateControlVisibility(false);
                            if(blinkTimer != null) blinkTimer.start();
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position defaults to 0 when the extra is missing; without a seek bar
                        // only the time text is updated.
                        int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track. Non-empty text is replaced by an
                    // empty title when the service is stopped and the title does not already read
                    // no_track, matching the Stopped case above.
                    String status = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    if (status != null && status.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) status = "";
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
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

    // hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no list simply receives the new one below; all index work happens
            // only when it already has a list.
            Playlist part = audioService.getPlaylist();
            if (part != null) {
                Playlist.prepare();
                // Compared with the screen's current list, which the receiver has already set to
                // the new list. When they match, only the playback state is copied and the current
                // index is left unchanged.
                if (!part.matches(playlist)) {
                    // A service playing an unrelated list is left alone, and this method returns
                    // without touching it.
                    if (!part.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if that slot still holds the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by URI, giving -1 if it is absent. For example, if the service
                    // sits at index 4 but plays an item now at index 2 of the new list, 2 is used.
                    int index = part.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(part.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list at its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so row indicators in the new list match what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is passed through the manager's
     * static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent PlaylistManagerService = new Intent("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.SAVE", null, this, Radio191021_PlaylistManager.class);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191021_playlist.json");
        Radio191021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(PlaylistManagerService);
    }

    /**
     * The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a list older
     * than maxAgeMillis goes through the same broadcast handling.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent PlaylistManagerService = new Intent("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.LOAD", null, this, Radio191021_PlaylistManager.class);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191021_playlist.json");
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(PlaylistManagerService);
    }

    /**
     * Seeds the manager with a list built without addTracks but with this screen's path and modes,
     * then asks it to expand from the four resource arrays and save the result. The EXPANDED or
     * ERROR broadcast ends the progress that starts here.
     */
    private void refreshPlaylist() {
        Intent PlaylistManagerService = new Intent("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191021_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio191021/radio_playlist_682037_622020_191021";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio191021_PlaylistManager.setCurrentPlaylist(expander.build());
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191021_track_files);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191021_track_titles);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191021_track_descriptions);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191021_track_types);
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191021_playlist.json");
        PlaylistManagerService.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(PlaylistManagerService);
        showRefreshIcon();
    }

    private void hideRefreshIcon() {
        // Collapsing the action view removes the progress; clearing the flag stops
        // onCreateOptionsMenu from showing it again.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * If the menu is not built yet, the request is stored and onCreateOptionsMenu replays it when
     * the menu appears.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Shows the current playlist in the list and scrolls back to the last saved position. If a
     * refresh is pending and the service is bound, it may start track 0.
     */
    private void updateList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as both click and menu
            // listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191021));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = Radio191021.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row saved by savePreferences; with no saved
                // value the list opens at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. A paused service on this same list keeps
                // its place.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Starts the track at the given position. The playlist's index is moved first, and playback is
     * requested only if the adapter yields an item and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next updatePlaybackUi looks the view up again and writes the new
                // track's title; that method sets the title only while this field is null.
                trackTitleView = null;
                // If the connection dropped, it binds again with the play intent; the connection
                // callback then refreshes the UI instead of the else branch.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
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
            // Ringtone also needs a device with phone service, because a device without one cannot
            // ring.
            if (ringtoneAllowed && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The sound-type actions run as a chain: write-settings access first, then the
                // storage permission, then setRingtone. Each step that has to ask the user stores
                // the type and position in the pending fields.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Only records the track and opens the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                //get the stream metadata (SHOUTcast)
                            } else {
                                //get the audio file metadata
                            }
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Shares a text line built by getNowPlayingText; a missing playlist or item shows
                // an error toast instead.
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareString = getNowPlayingText(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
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

                // Uses the bound cache service when there is one; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the cache service directly. Live streams and items that are
                // not downloadable are skipped.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
                                i.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Like download-and-play, but with autoplay off.
                case 12: // download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
                                i.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Deletes through the bound service or, when unbound, through a DELETE intent.
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", item2.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 14: // play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track, so another row's menu cannot pause the track that is playing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean isSameAsCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameAsCurrentService && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isSameAsCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameAsCurrentService && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current playing track this resets the service and zeroes the stored
                // progress; on any other track it only zeroes the progress, which needs the cache
                // service. The rows are redrawn only when something changed.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean mustStop = false;
                        boolean isSameAsCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameAsCurrentService && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            mustStop = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                mustStop = true;
                            }
                        }
                        if (mustStop) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Returns directly so that unknown groups skip the handled = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            // Kept so show and hide refresh can expand or collapse its action view; a stored
            // progress request is replayed now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {

                // With a track loaded in the service: listening_to with the title (unless it reads
                // no_track), then a space and the item URI when the item shows it. Without one,
                // the playlist's current item is used; empty text falls back to the app name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareString = getNowPlayingText(item2);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                handled = true;
                break;
            }
            // Saves the scroll position and state before the list is rebuilt by the expansion.
            case R.id.refresh: {
                savePreferences();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // handled stays false, so the final return also passes these items to the superclass.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        // serviceBinding stays set until onStop, so a second onStart before the connection
        // completes does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver filters the five service broadcasts; with CATEGORY_DEFAULT added, a
        // broadcast must carry no category other than that one to match.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter rintentFilter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
            rintentFilter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
            rintentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, rintentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev622020.app682037.Radio191021.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
        }
        // audioService is cleared only in onDestroy, so after a restart this can refresh from the
        // previous reference before rebinding finishes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager saves or expands, because that service is still working on the
        // list.
        if (playlistExpandable && !Radio191021_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        // Also clears a stored progress request, so the menu does not replay it after a restart.
        hideRefreshIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll position, playback state and current track on each pause, so updateList
        // can scroll back to the same row.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistManager = Radio191021_PlaylistManager.getStatus(this);
            if (playlistManager == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistManager == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row as listIndex, plus the playlist's state name and current
     * index, in the activity's private preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            //get the index of the first fully visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so the top row is
            // stored instead.
            if (index == -1) index = 0;

            //get the activity's private SharedPreferences object
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Picks the control bar's foreground color and applies it to the play, pause and stop icons
     * and to the title and time text. -1 means read it from the toolbar theme; if that attribute
     * does not resolve (id 0), the current color is kept.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, resId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarTint = toolbarTextColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, resId), toolbarTextColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bkgnd, int foregnd) {
        if (bkgnd != -1) {
            toolbarColor = bkgnd;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(foregnd);
    }

    /**
     * Builds "title (artist, year, album)" with only the non-empty parts. For example, title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item adds a space and its
     * URI. Without a title the URI stands alone. The result is always wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text += item.title;
                boolean addParens = false;
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                if (artist != null && artist.length() > 0) addParens = true;
                if (year != null && year.length() > 0) addParens = true;
                if (album != null && album.length() > 0) addParens = true;

                if (addParens) {
                    text += " (";
                    if (artist != null && artist.length() > 0) {
                        text += artist;
                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                        if (album != null && album.length() > 0) {
                            text += ", " + album;
                        }
                    } else {
                        if (year != null && year.length() > 0) {
                            text += year;
                            if (album != null && album.length() > 0) {
                                text += ", " + album;
                            }
                        } else {
                            if (album != null && album.length() > 0) {
                                text += album;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title the URI stands alone, whether or not the item normally shows its
                // URL.
                if (item.uri != null && item.uri.length() > 0)
                    text += item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows pause instead of play only when the caller reports playing and the service is on this
     * playlist. For example, a Playing broadcast passes true but leaves play visible if the lists
     * differ.
     */
    private void updateControlVisibility(boolean state) {
        boolean isPlaying = state && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.button_ok, listener)
        .setNegativeButton(R.string.button_cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second step of the sound-type chain. The pending fields are set first so the dialog callback
     * and onRequestPermissionsResult can find the request. The permission is then checked: missing
     * means explain or ask, held means setRingtone runs at once and the request is cleared.
     */
    private void checkStoragePermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the positive button requests the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int result) {
                            switch (result) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the sound type (1, 2 or 3), which lets
                                    // onRequestPermissionsResult map the answer back to a ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Radio191021.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1 to 3 do nothing but still clear the pending request.
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later request starts clean.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the chain when write-settings access is missing: OK opens the system screen
     * for this package, and the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int result) {
                    switch (result) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    private boolean isPlayingThisPlaylist() {
        // "This playlist" means isSamePlaylist on the service's list, not the same object.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and a phone for ringtones. Only then is SetRingtoneService started with the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives a null item and therefore an error toast, not an
                // exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent SetRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        SetRingtoneServiceIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
                        SetRingtoneServiceIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        SetRingtoneServiceIntent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(SetRingtoneServiceIntent);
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
     * Maps the three RingtoneManager types to display names used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Takes the shuffle mode from this playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without phone service.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant write-settings
        // access at install, so they report true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3: // fetching track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog makes the next showDialog(3) build a fresh one.
                        // Without a running task the cancel only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio191021.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    //title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    //artist
                    View linear = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (linear != null) linear.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linear != null) linear.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    //album
                    linear = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (linear != null) linear.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linear != null) linear.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    //year
                    linear = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (linear != null) linear.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linear != null) linear.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    //shoutcast
                    linear = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (linear != null) linear.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linear != null) linear.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    //description
                    linear = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (linear != null) linear.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would have no effect.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (linear != null) linear.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        //make sure it's a new URI
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191021TrackLoadListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Radio191021TrackInfoListener(this, item);
                        // Asset paths are relative to the playlist folder: folder "radio" and URI
                        // "a.mp3" open "radio/a.mp3". openFd throws IOException when the asset
                        // cannot be opened.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                AssetFileDescriptor fileDescriptor = null;
                                String relPathName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) relPathName = folderName + "/" + relPathName;

                                fileDescriptor = getAssets().openFd(relPathName);
                                task.execute(fileDescriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted because this code runs inside onPrepareDialog for the
                                    // same dialog, which is then removed on the next loop turn
                                    // and the item's own title and description are shown.
                                    handler.post(new Radio191021TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read from their URI by a background task that
                            // reports to the same listener.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed on the next loop turn and a toast tells so.
                        handler.post(new Radio191021ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the pending request, so the progress dialog's cancel listener finds no task to cancel.
     */
    void clearTrackInfo() {
        infoTask = null;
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
        removeDialog(2);
    }

    /**
     * Ends a fetch. The request is cleared at once so the progress dialog's cancel listener finds
     * nothing to cancel, and the dialog swap is posted so it runs on the UI thread after the
     * current call.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next info request builds a new
                    // progress dialog.
                    removeDialog(3);
                    // Compared by identity with LoadResult.empty(). Only that exact instance or
                    // null is treated as no metadata.
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line: item "Station" with
                            // song "Tune" gives "Station", two line separators, then "Tune".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online is any non-zero value. Listener counts, peak, maximum and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // These fields are not filled by this path, so they are blanked and their
                    // sections stay hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings each playlist item's cache record in line with the files on disk and with the audio
     * service: stale download flags are cleared, queued items are downloaded, and play states are
     * set. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio191021 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeFileIfNoCacheItem = CachePreferences.isCacheEnabled();
                boolean downloadMissingItems = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlr = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item stands for no current track when the service plays another
                    // list, so isSameAs finds no match below.
                    AudioItem audioTrack = isPlayingPlr ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The cancel check between items lets onStop end the loop early.
                    for (int ix = 0, playlistCount = activity.playlist.size(); ix < playlistCount && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameAsCurrentTrack = item.isSameAs(audioTrack);
                            if(activity.cacheService.hasItem(itemUri)) {
                                CacheItem cached = activity.cacheService.getItem(itemUri);
                                if (cached.downloaded) {
                                    // When caching is disabled, fileExists is false, so every
                                    // record marked as downloaded is cleared; when enabled, only
                                    // records whose local file is missing are cleared.
                                    boolean fileExists = removeFileIfNoCacheItem && activity.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getLocalPath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cached.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is a downloadable non-stream.
                                if (downloadMissingItems && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current in the playing list goes back to STOPPED.
                                    if (!isPlayingPlr || !sameAsCurrentTrack) {
                                        // not current track in currently playing playlist
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // leaves the record alone.
                            if (isPlayingPlr && sameAsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // currently streaming track in currently playing playlist
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        // currently playing current track in current playlist
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the file check runs, and play states are
                    // left as they are.
                    for (int ix = 0, playlistCount = activity.playlist.size(); ix < playlistCount && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String itemUri = item.uri;
                            if(activity.cacheService.hasItem(itemUri)) {
                                CacheItem cached = activity.cacheService.getItem(itemUri);
                                if (cached.downloaded) {
                                    boolean fileExists = removeFileIfNoCacheItem && activity.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getLocalPath(itemUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object booleanResult) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            boolean result = (Boolean) booleanResult;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the service's position in the seek bar and time text, then schedules itself again 1000
     * ms later while the service keeps playing. When playback ends the loop stops on its own.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // The text is stored even if the view is missing, so onSaveInstanceState keeps it and
        // onCreate can restore it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        // The view is cached; onCreate and broadcasts reach it through this lookup.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Sets the shuffle mode on this list and on the service's list, stores it as PLAYLIST_MODE in
     * the shared AudioActivity preferences, and shows the message if there is one.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) p.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode and the
     * stored key is REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons from the service, but only when it plays
     * this playlist; otherwise the controls are left as they are.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, that is, on first use or
                // after playTrackAt or onStop cleared it; broadcasts keep it current otherwise.
                if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; each refresh while playing posts one
                    // more runnable onto the view's queue.
                    if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

}
