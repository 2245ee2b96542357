/*
 * Shows a list of audio tracks as a radio station list, with play, pause and stop controls that
 * drive a bound AudioService and a bound AudioCacheService. onStart binds both services and
 * registers receivers for player, ringtone-service and playlist-manager broadcasts, and onStop
 * unbinds and unregisters them again. The playlist is either built in place from resource arrays
 * in onCreate or produced by the Radio191013_PlaylistManager service through load, expand and save
 * intents; the result comes back through the manager's static current playlist plus a broadcast.
 * Track info flows from a context-menu pick into pendingTrackItem, then through the progress
 * dialog that starts a fetch, and finally into the trackInfo fields that the info dialog displays.
 * A CacheSyncTask reconciles cache records with the player once both service connections exist.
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
 * Radio station list with playback controls and track information.
 */
public class Radio191013 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * File name passed in every load, expand and save intent, so the playlist manager reads and
     * writes one stored copy of this activity's playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio191013_playlist.json";

    /**
     * Preference key for the playlist's current index; savePlaylistState writes it together with
     * PLAYER_STATE into the activity's private preferences.
     */
    protected static final String CURRENT_TRACK = "currentTrack";

    /**
     * Preference key for the name of the playlist's playback state enum, written by
     * savePlaylistState.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Preference key for the first fully visible row; savePlaylistState writes it and
     * refreshPlaylistView scrolls back to it, defaulting to row 0.
     */
    private static final String INDEX_KEY = "listIndex";

    /**
     * Key for the shuffle mode name, stored in the shared "AudioActivity" preferences file rather
     * than in this activity's private preferences.
     */
    protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Key for the repeat mode name, stored in the same shared preferences file as PLAYLIST_MODE.
     */
    protected static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle key for lastErrorHtml, so the last failing stream URI survives recreation and is
     * still skipped by hasNewError.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle key for the parcelable pendingTrackItem; a fetch in progress at save time makes
     * onCreate treat track info as pending.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for statusText; onCreate puts the saved text back into the title view.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle key for showingTrackInfo, which decides whether onPrepareDialog fills the info dialog
     * after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle keys for the dialog's text fields follow; each is saved in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the description scroll offset, read back with a default of 0.
     */
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle key for progressStartPending, so a refresh started before the menu existed still
     * shows its progress after recreation.
     */
    private static final String PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefreshAction, which decides whether the options menu keeps the refresh
     * item.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable, restored only when the playlist manager is busy during
     * onCreate.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Permission request code and pendingSetType value for a ringtone; onRequestPermissionsResult
     * maps it back to RingtoneManager.TYPE_RINGTONE.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;

    /**
     * Request code and pendingSetType value for a notification sound, mapped back to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int REQUEST_WRITE_NOTIFICATION = 2;

    /**
     * Request code and pendingSetType value for an alarm sound, mapped back to
     * RingtoneManager.TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * Dialog id for the track info dialog; onCreateDialog builds it and onPrepareDialog fills it
     * from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the info fetch.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Compared with Environment.getExternalStorageState(), whose mounted state is the string
     * "mounted"; any other state blocks setAsSound.
     */
    private static final String EXTERNAL_STORAGE_MOUNTED = "mounted";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed as the maximum age when loading the
     * stored playlist.
     */
    private static final long EXPAND_IF_MORE_THAN_A_DAY_OLD = 1000L * 60L * 60L * 24L;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance shares one helper; only isParentReachable uses it.
     */
    private static ActivityNavigationHelper navigationHelper = new ActivityNavigationHelper();

    /**
     * Toolbar background colour from onToolbarSwatchReady, applied to the player controls layout.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; it is saved in the bundle, and the Stopped and
     * NOW_PLAYING_TEXT handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Set when the audio connection arrives and cleared in onDestroy; it is null until binding
     * completes, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache service connecting and either a disconnect or onStop unbinding it.
     */
    private boolean cacheServiceBound;

    /**
     * Set when the cache service connects; download, delete and progress actions fall back to
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Non-null while a sync has been started; refreshCache starts a new one only when this is
     * null, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view inflated for the track info dialog; onPrepareDialog and onSaveInstanceState
     * find its children, so both skip work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view; it is reset to 0 for new info and
     * saved on rotation.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings below feed the info dialog; onPrepareDialog hides a section whenever
     * its string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info was requested; it is set before showing the progress dialog, read by
     * onPrepareDialog, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    Cancelable infoTask;

    /**
     * Compared with a stream URI by hasNewError; a live stream whose URI equals it skips the
     * network fetch. Volatile so writes from another thread are visible here.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe an expandable playlist; such a playlist is loaded,
     * expanded and saved through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or view refresh starts playback at track 0, and the
     * flag is cleared after that.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistRecycler;

    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view shows refresh progress; it is null before the menu exists or
     * when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshItem call made before the menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressStartPending;

    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and it is saved
     * so a rotation reopens the dialog with its contents.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; service connection and manager broadcasts may replace it with the
     * service's copy or a freshly loaded one.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackTimer playlistCache;

    /**
     * Looked up lazily in the Stopped handler and cleared in onStop; progress code writes to it
     * only when non-null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTimeText and blinked by progressHider while paused.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle; setting it to null makes updatePlaybackUi reload the
     * title from the service on its next call.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and share texts use it to get
     * the app name.
     */
    int accentColor = -1;

    /**
     * Request type waiting on a permission or settings step; -1 means nothing is pending. Together
     * with pendingSetIndex it carries the request across dialogs and the settings screen.
     */
    private int pendingSetType = -1;

    /**
     * Playlist index of the track waiting to become a sound; -1 means none.
     */
    private int pendingSetIndex = -1;

    /**
     * Set in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colours, replaced by applyToolbarColors before the controls are tinted.
     */
    private int toolbarTextColor = -536870913;

    private int toolbarAccentColor = -536870913;

    /**
     * True once the audio service connection arrives; onStop unbinds only when set.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared in onStop, so onStart and playTrackAt do not bind a
     * second time while the first connection is still pending.
     */
    private boolean serviceStarting = false;

    /**
     * The three sound flags gate both adding and handling their context menu entries; all start
     * false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates the share entry in the track context menu and its handling.
     */
    private boolean shareEnabled = true;

    /**
     * Whether the options menu shows the share action; otherwise the item is removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase of the blinking time view; progressHider flips it on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Handler created with the activity on its thread; fetch callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service; on connect it adopts or supplies the playlist, refreshes
     * the controls and tries the cache sync.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons; the call does nothing unless the service is
            // already playing this playlist.
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display the
            // Paused broadcast would have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressHider != null) {
                        progressHider.start();
                    }
                }
            }
            // Reconciles playlists: an empty service receives this playlist, and a service holding
            // the same list keeps its copy and this activity adopts it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Both branches set the same player type and turn off auto-start before any
                    // play request.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's copy when it holds the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Points the adapter at the service's copy so row states show what the player
                    // is actually doing.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the connection because playTrackAt needs audioService to
                // send the play intent.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Each connection callback tries the sync; refreshCache runs it only when both
            // services are present, whichever connects first.
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's referenced service becomes the cache service used by downloads, deletes
            // and the sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Names the file holding cache records for this activity, set before any sync reads
            // them.
            audioCacheService.setCacheFile("Radio191013_cache.dat");
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect the flag stays false until onStart binds again.
            cacheServiceBound = false;
            playlistCache = null;
        }
    };

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // Needs both services, and only one sync at a time; a sync already started blocks new ones
        // until onStop clears it.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // Owner is set before execute because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    // Blinks the current time while playback is paused
    private RepeatingTask progressHider = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Alternates the time view between visible and invisible; starting with blinkOn
                // false, the first tick hides it and the next shows it.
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
     * Updates seek bar and time text, then reposts itself 1000 ms later only while the service
     * reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1 and
                    // the time reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00"); // No duration
                    }
                    if (audioService.isPlaying()) {
                        // Run again in 1 second
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated and the repost goes through
                    // the time view.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00"); // No duration
                    }
                    if (audioService.isPlaying()) {
                        // Run again in 1 second
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" with empty parts left out; title "Morning" with only
     * year "1999" gives "Morning (1999)", and all three give "Morning (Live, Trio, 1999)". A shown
     * URL is appended after a space, an item with no title falls back to its URI, and otherwise an
     * empty string is used, always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Generate the track text to display
        String trackTitle;
        if (item != null && item.title != null && item.title.length() > 0) {
            String text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.showsUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
            trackTitle = text;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackTitle = item.uri;
        } else {
            trackTitle = "";
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the request, then either asks for storage permission or, when it is already granted,
     * sets the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int type, int index) {
        pendingSetType = type;
        pendingSetIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission - maybe we should ask?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining that we need this permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map it back to a ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Radio191013.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSetType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button, abandon the request
                                // so a later permission result cannot act on a stale index.
                                pendingSetType = -1;
                                pendingSetIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingSetIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly, again using the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type other than the three request codes sets nothing but still clears the pending
            // values.
            switch (type) {
                case REQUEST_WRITE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSetType = -1;
            pendingSetIndex = -1;
        }
    }


    /**
     * Start loading information for the playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the stored file no older than the given age; the
        // manager answers by broadcast, and PLAYLIST_NOT_LOADED makes the receiver expand the
        // playlist instead.
        Intent intent =
            new Intent("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.LOAD",
            null, this, Radio191013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch, so a recreated activity does not restart it.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
     */
    void updateTrackInfoViews() {
        // Only the scroll offset is reset; the text fields are left as they are.
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
     */
    void prepareTrackInfoDialog() {
        // Removing rather than dismissing discards the dialog, so onCreateDialog inflates a fresh
        // view on the next showDialog.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Set up and show the track info dialog for the specified audio item and track information.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        // Fetch state is cleared at once, so cancelling the progress dialog after this point finds
        // no task to cancel.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Dialog work is posted through the handler so it runs on the handler's thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes and discards the progress dialog before the info dialog opens.
                    removeDialog(DIALOG_GETTING_INFO);

                    String LINE_SEPARATOR = System.getProperty("line.separator");

                    // Set up the track info dialog
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is placed two line separators below the item title; item
                        // "Station" with song "Tune" gives "Station", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                + LINE_SEPARATOR + LINE_SEPARATOR
                                + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value reads as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        trackInfoShoutcast = (info.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + LINE_SEPARATOR
                            + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + LINE_SEPARATOR
                            + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + LINE_SEPARATOR
                            + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners)
                            + LINE_SEPARATOR
                            + getString(
                            R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden for results from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists its
     * name, and shows a toast only for a non-empty description; menu selections pass null and stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeDescription) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        // Mode 0 is Context.MODE_PRIVATE; the file name is shared with other audio screens, unlike
        // getPreferences.
        prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * Passes the mode to the service, sets it on the activity's playlist, persists its name and
     * shows an optional toast, mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", 0);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }

    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button value; back or
     * outside taps reach cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.button_ok, buttonListener)
                .setNegativeButton(R.string.button_cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Pause shows only when running and the service is on this playlist; otherwise play shows, so
     * playback of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean running) {
        final boolean playing = (running && isPlayingThisPlaylist());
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

    /**
     * Figure out if we have a new/different error message.
     * @param errorMessage The current error message.
     * @return true if we have a new/different error.
     */
    private boolean hasNewError(String errorMessage) {
        // A null message never counts as new; any other message counts unless it equals
        // lastErrorHtml.
        return (errorMessage != null
                && !errorMessage.equals(lastErrorHtml));
    }

    /**
     * Records the request and offers the system write-settings screen for this package;
     * onActivityResult then continues with the storage permission step.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingSetType = type;
        pendingSetIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                            // The result returns to onActivityResult under
                            // REQUEST_CHANGE_SYSTEM_SETTINGS.
                            startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or cancelling abandons the pending sound request.
                            pendingSetType = -1;
                            pendingSetIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingSetType = -1;
                    pendingSetIndex = -1;
                }
            });
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; the toast is created once and then only has its text
        // replaced.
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

    private void applyToolbarColors(int textColor) {
        // -1 means no colour was supplied, so the text colour comes from the toolbar theme's
        // swatch; if the theme attribute is missing, the previous colour is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The accent defaults to the text colour and is derived from the swatch only when a
        // toolbar theme exists.
        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarTheme), toolbarTextColor);
        }
        // Tints play, pause and stop icons and both text views with the text colour; controls
        // missing from the layout are skipped.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelText = (TextView) findViewById(R.id.track_title);
        if (labelText != null) {
            labelText.setTextColor(toolbarTextColor);
        }
        labelText = (TextView) findViewById(R.id.time_current);
        if (labelText != null) {
            labelText.setTextColor(toolbarTextColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the given audio item as a sound of the specified type.
     *
     * @param index The index of the audio item in the playlist.
     * @param type  The type of sound file (see RingtoneManager.TYPE_*).
     */
    private void setAsSound(int index, int type) {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a
        // phone radio for ringtones; each failure shows its own toast.
        if (EXTERNAL_STORAGE_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio191013.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio191013.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The sound is written by SetRingtoneService from the item, the playlist
                        // folder and the sound type; its outcome comes back as a broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write the file!
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Finds the time view on first use; a layout without it silently drops the text.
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
     * Moves the playlist cursor, then plays only if the adapter has an item there and the service
     * is present; otherwise nothing starts, but the cursor has still moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent so the track index refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view forces updatePlaybackUi to reload the now-playing
            // text.
            trackTitleView = null;
            // Binding after startService keeps the connection; if already bound, the UI is
            // refreshed directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Remembers the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private String soundTypeName(int ringtoneType) {
        String soundTypeName;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    private static String analyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Update the playlist by starting a new expansion.
     */
    private void expandPlaylist() {
        // Puts an empty holder playlist with this activity's path and modes into the manager's
        // static slot, then sends the four resource array ids; the manager saves after expanding,
        // and refresh progress shows until the expanded or error broadcast hides it.
        Intent intent =
            new Intent("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio191013_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191013/radio_playlist_682037_622020_191013";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Shuffle mode carries over from the current playlist or service; repeat always starts
        // OFF.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandHolder = expander.build();
        Radio191013_PlaylistManager.setCurrentPlaylist(expandHolder);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio191013_track_files);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio191013_track_titles);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio191013_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio191013_track_types);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over as is; otherwise its cursor
        // and state are aligned with what the service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service keeps the activity's old playlist only when it still holds that
                // exact object. If it holds an unrelated playlist (isSamePlaylist is false), the method
                // returns here and leaves the service untouched, so the player is not handed a
                // list it is not playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new playlist is searched by item, then by URI, so a
                    // track moved from index 4 to 2 ends up selected at 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so row states stay correct after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio191013));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int selectedIndex = prefs.getInt(INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }
            // Auto-play starts track 0 only if the service is stopped, or paused on a different
            // playlist; either way the pending flag is cleared.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean alreadyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean shouldPlay = audioService.isStopped();
                if (!shouldPlay) {
                    boolean autoPlay = audioService.isPaused();
                    if (autoPlay) {
                        shouldPlay = !alreadyPlaying;
                    }
                }
                if (shouldPlay) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Priority is the activity's playlist, then the service, then SEQUENTIAL; the local starts
     * null, so the selection always runs.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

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
     * NO_POSITION, which occurs when no row is fully visible or the list is empty, is saved as row
     * 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(INDEX_KEY, listIndex);
                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists;
                        // the row index is saved regardless.
                        prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is currently playing the items in the current playlist,
     * and false if it isn't.
     *
     * @return true if the audio service is currently playing the items in the current playlist,
     * and false if it isn't.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, this activity has a playlist, and the service's
        // playlist is the same one.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no write-settings permission, so writing counts as allowed.
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        boolean hasCellular = (telephonyManager == null);
        if (!hasCellular) {
            int phoneType = telephonyManager.getPhoneType();
            hasCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellular;
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress; without a menu item the
        // request is remembered for onCreateOptionsMenu.
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressStartPending = false;
        } else {
            // The menu isn't ready yet; start the progress once it is
            progressStartPending = true;
        }
    }

    /**
     * Collapses the progress view and drops any remembered request, so a later menu creation does
     * not restart it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Set up the UI to show the current track playing.
     */
    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist; the title is reloaded only when
        // trackTitleView was cleared, and one-second updates are scheduled while playing.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00"); // No duration
                    }
                    // Schedules progressUpdater, which keeps reposting itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        // Run again in 1 second
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00"); // No duration
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Send out an intent to save the playlist to the device.
     */
    private void savePlaylistFile() {
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // save intent goes out.
        Intent intent =
            new Intent("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.action.SAVE",
            null, this, Radio191013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio191013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist, cancels the cache sync and releases the service and receivers.
     */
    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes to the same file do not overlap.
        super.onStop();

        if (playlistExpandable) {
            boolean isBusy = Radio191013_PlaylistManager.isSavingOrExpanding(this);
            if (!isBusy) {
                savePlaylistFile();
            }
        }

        // The sync is cancelled before unbinding because its background loop reads both services
        // through the owner.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Views are dropped so they are looked up afresh, and the title is reloaded on the next
        // update.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour; the controls keep their background, but text colours are
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Sets up the options menu: the share action and the refresh action.
     *
     * @param menu The menu to add the options to.
     * @return the result of the superclass setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflate the menu from the resource
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when visible, otherwise
        // removed from the menu.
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
        // The refresh item is kept only when needed; a progress request made before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        if (progressHider != null) {
            progressHider.stop();
        }
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This method handles option menu selections.
     *
     * @param item The selected menu item.
     * @return true if the selection was handled, or false to keep looking.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list of options is from R.menu.radio_list_options_menu
        boolean result;
        Intent sharingIntent;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text unless it equals no_track, appending
            // the URL when the item shows it; otherwise the playlist's current item is described,
            // and with neither the app name fills the message.
            case R.id.share: {
                String currentTrackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                        && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrackInfo = getString(R.string.listening_to,
                            nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (currentTrackInfo.length() > 0) {
                            currentTrackInfo += " ";
                        }
                        currentTrackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                String bodyText = currentTrackInfo.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor))
                        : currentTrackInfo;
                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
                startActivity(sharingIntent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // Scroll position is saved before expansion so the refreshed list returns to the same
            // row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The shuffle cases return false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Repeat changes need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;
        }
        // The superclass sees the item only when this switch did not handle it.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is about to be paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Just before we show a dialog, prepare its contents - or for the progress dialog, start
     * the task that fetches the track information.
     *
     * @param id     The id of the dialog. Use this to figure out which dialog needs to be prepared.
     * @param dialog The actual dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists; each
        // section's heading, line and text are shown when its string is non-empty and all three
        // are hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Set whatever dialog parameters need to be set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead.
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoSeparator;
                TextView trackInfoItem;
                trackInfoSeparator = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoSeparator2 = trackInfoView.findViewById(
                    R.id.artist_line);
                trackInfoItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setText(trackInfoArtist);
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.GONE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                }
                trackInfoSeparator = trackInfoView.findViewById(
                    R.id.album_heading);
                trackInfoSeparator2 = trackInfoView.findViewById(
                    R.id.album_line);
                trackInfoItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setText(trackInfoAlbum);
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.GONE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                }
                trackInfoSeparator = trackInfoView.findViewById(
                    R.id.year_heading);
                trackInfoSeparator2 = trackInfoView.findViewById(
                    R.id.year_line);
                trackInfoItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setText(trackInfoYear);
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.GONE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                }
                trackInfoSeparator = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                trackInfoSeparator2 = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                trackInfoItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setText(trackInfoShoutcast);
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.GONE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                }
                trackInfoSeparator = trackInfoView.findViewById(
                    R.id.description_heading);
                trackInfoSeparator2 = trackInfoView.findViewById(
                    R.id.description_line);
                trackInfoItem = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setText(trackInfoDescription);
                        trackInfoItem.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text, restoring the saved offset.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator2 != null) {
                        trackInfoSeparator2.setVisibility(View.GONE);
                    }
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Launch a new async task to get the track info
            final AudioItem item;
            // Picks the fetch by item kind: a live stream fetches its status page, an asset reads
            // its file descriptor, and anything else reads the URI as a file.
            item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Fetch the stream's status page unless it is the last bad one
                    if (hasNewError(item.uri)) {
                        pendingTrackItem = item;
                        Radio191013TrackLoadListener listener = new Radio191013TrackLoadListener(this, item);
                        ShoutcastInfoTask fetcher = new ShoutcastInfoTask(listener);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Radio191013TrackInfoListener listener = new Radio191013TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Asset files start with the folder name
                            String filename = item.uri;
                            // Assets sit under the playlist folder, so folder "radio" and URI
                            // "a.mp3" open "radio/a.mp3"; a null or empty folder uses the URI
                            // alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioe) {
                            // A missing asset clears the fetch state and posts the info runnable
                            // for the item instead of starting a task.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio191013TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the toast runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio191013ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a storage permission request; sets the pending sound if granted.
     *
     * @param permissions  The requested permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as denial; the pending values are cleared afterwards
        // in every case.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // Save the ringtone - or try to save the ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION:
                // Save the notification sound - or try to save the notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM:
                // Save the alarm - or try to save the alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetType = -1;
        pendingSetIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, expand it again or reload it depending on
     * the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the ad is refreshed, then the manager's status decides:
        // EXPANDED expands again, SAVED reloads with the one-day age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio191013_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(EXPAND_IF_MORE_THAN_A_DAY_OLD);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh action state and the status text.
     *
     * @param outState The bundle to save the data into.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is in progress, so onCreate knows track info
        // is pending.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view at save time, so a rotation keeps the
        // description's position.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(
                R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service and listen for its, the ringtone service's and the
        // playlist manager's broadcasts.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding is skipped while already bound or while a bind is pending, so a repeated onStart
        // does not bind twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without a start intent; its connection tries the sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, matching onStop, which unregisters it and
        // sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService" +
                            ".RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev622020.app682037.Radio191013" +
                            ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager" +
                    ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager" +
                    ".broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager" +
                    ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager" +
                    ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls in case the service was already connected and playing.
        updatePlaybackUi();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191013_activity_title);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed and a request is pending, the
        // storage step resumes with the saved type and index; otherwise the request is dropped.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingSetIndex != -1) {
                    requestStoragePermission(pendingSetType, pendingSetIndex);
                }
            } else {
                pendingSetType = -1;
                pendingSetIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set up the main UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191013_activity_title);

        // Inflate the track control bar stub
        final ViewStub trackControlBar = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the radio control bar; NO_ID lets the inflated root keep the id from
        // its own layout, and the stub is hidden if inflation returns nothing.
        if (trackControlBar != null) {
            trackControlBar.setLayoutResource(R.layout.radio_controls);
            trackControlBar.setInflatedId(View.NO_ID);
            final View trackControls = trackControlBar.inflate();
            if (trackControls == null) {
                trackControlBar.setVisibility(View.GONE);
            }
        }
        // Each player button is looked up once and routed to onClick.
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

        // The layout is expected to contain the recycler; it gets a vertical linear layout manager
        // with fixed size.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // On recreation, dialog state, error URI, status text and refresh flags come back from the
        // bundle before the playlist is set up.
        boolean onSaved = (savedInstanceState != null);
        boolean trackInfoPending;
        if (onSaved) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info counts as pending when a fetch was running or the dialog was open at save
            // time.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        autoPlayPending = false;
        // If the manager is idle, the playlist is either loaded through it (expandable) or built
        // here from the four resource arrays and shown at once.
        if (!Radio191013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Radio191013_track_types,
                        R.array.Radio191013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a day-old saved playlist unless track info is being shown
                long maxExpandDelay;
                // Normally a stored playlist up to a day old is accepted; while track info is
                // pending or shown, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxExpandDelay = EXPAND_IF_MORE_THAN_A_DAY_OLD;
                } else {
                    maxExpandDelay = 0L;
                }
                startPlaylistLoad(maxExpandDelay);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191013/radio_playlist_682037_622020_191013";
                expander = expander.addTracks(this,
                    R.array.Radio191013_track_files,
                    R.array.Radio191013_track_titles,
                    R.array.Radio191013_track_descriptions,
                    R.array.Radio191013_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags, a recreation keeps
            // its restored ones, and a running expansion shows refresh progress.
            if (!onSaved) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191013_track_types, R.array.Radio191013_track_files);
            }
            if (Radio191013_PlaylistManager.isExpanding(this)) {
                // Show the refresh action while we're expanding
                showRefreshItem();
            }
        }

        // Let the OS know what stream we use the most
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Add our ad to the view. */
        AdManager.attach(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the current display rotation.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            int rot = disp.getRotation();
            displayRotation = rot;
        }
        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies the
        // real colours.
        applyToolbarColors(-1);
    }

    /**
     * Create a dialog to go along with track information.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            // The info dialog wraps a freshly inflated view; OK and cancel both clear
            // showingTrackInfo so the dialog is not restored after rotation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog =
                    builder
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Radio191013.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio191013.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog's cancel stops the fetch and removes the dialog, so the next
            // request builds a new one; if no fetch is running, cancel leaves the state alone.
            case DIALOG_GETTING_INFO:
                ProgressDialog gettingDialog;
                gettingDialog = new ProgressDialog(this);
                dialog = gettingDialog;
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio191013.this.infoTask != null) {
                            Radio191013.this.infoTask.cancel(true);
                            Radio191013.this.infoTask = null;
                            Radio191013.this.pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as -1 are ignored.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and its action as the group: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; the ringtone entry also requires a phone
        // radio.
        if (Radio191013.this.playlist != null && Radio191013.this.playlist.isValidIndex(position)) {
            final AudioItem item = Radio191013.this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }



    /**
     * Handle a context menu selection.
     *
     * @param item The selected menu item; its id is the track index and its group the action.
     * @return true if the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int index = item.getItemId();
        // An id of -1 goes straight to the superclass; for other ids the group picks the action,
        // and unknown groups also go to the superclass.
        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                default:
                    result = super.onContextItemSelected(item);
                    break;

                // Set track as ringtone
                case 1:
                    // Each sound action first checks the write-settings permission and, if
                    // missing, sends the user to the settings screen before the storage permission
                    // step.
                    if (Radio191013.this.ringtoneEnabled) {
                        // On newer versions of Android we have to ask for permission to write the sound item
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    break;

                // Set track as notification sound
                case 2:
                    if (Radio191013.this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_NOTIFICATION, index);
                        }
                    }
                    break;

                // Set track as alarm
                case 3:
                    if (Radio191013.this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_ALARM, index);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_ALARM, index);
                        }
                    }
                    break;

                // Share track
                case 4: {
                    if (Radio191013.this.shareEnabled) {
                        // Set the intent data to go with the sharing task
                        Intent sharingIntent = null;
                        String currentTrackInfo;
                        String shareText = "";

                        // The text for the chosen row is built with buildNowPlayingText; a missing
                        // playlist or item shows a toast and shares nothing.
                        if (Radio191013.this.playlist != null) {
                            AudioItem audioItem = Radio191013.this.playlist.getItem(index);
                            if (audioItem != null) {
                                currentTrackInfo = buildNowPlayingText(audioItem);
                            } else {
                                currentTrackInfo = null;
                                Toast.makeText(Radio191013.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            currentTrackInfo = null;
                            Toast.makeText(Radio191013.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (currentTrackInfo != null) {
                            shareText = currentTrackInfo;
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this, accentColor));
                            }
                            // If we got track info, use it here
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                }
                break;

                // Show track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because preparing the progress
                            // dialog reads it to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads need a downloadable, non-live item; the bound cache service is
                        // called directly, or a DOWNLOAD intent starts the service with the URI
                        // and an autoplay flag, which is true in this group.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as the group above, with autoplay false in both paths.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stop download
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                // Groups 14 and 15 both play the chosen row.
                case 15:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16: {
                    // Pause and stop act only when this playlist is the service's and the chosen
                    // row is its current track.
                    boolean canPause =
                            (audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index));
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Stop
                case 17: {
                    boolean canStop =
                            (audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index));
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Reset the track's progress
                case 18:
                    // For the service's current track the player is reset and its cached progress
                    // set to 0; any other track only has its cached progress cleared, and rows are
                    // redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean done;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            done = true;
                        } else {
                            done = false;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting uses the bound cache service or, when unbound, a DELETE
                            // intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Handle a click on one of the player buttons.
     *
     * @param view The button that was clicked.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        int id;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                // Play the current track
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the audio player
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop the audio player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Go to the previous track
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Go to the next track
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step; with
                // no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeat = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for null
                    // or any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blinking,
                        // and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressHider != null && currentTimeView != null) {
                                progressHider.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00"); // No duration
                            break;

                        // Stopped resets progress, shows the play button, stops the blinking, and
                        // blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00"); // No duration
                            updatePlayPauseButtons(false);
                            if (progressHider != null && currentTimeView != null) {
                                progressHider.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blank the title unless it already shows "no track"
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the UI, which also restarts the one-second updates,
                        // and ends any blinking.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (progressHider != null && currentTimeView != null) {
                                progressHider.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressHider != null) {
                                progressHider.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-item state follows the
                    // player.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the title here
                    String titleText = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, any text is blanked unless the
                    // title already reads no_track.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                    setTrackTitle(titleText);
                } else if (!"com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // On ERROR the error message becomes the title; TRACK_CHANGED broadcasts fall
                    // through without action.
                    String titleText = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (titleText != null) {
                        setTrackTitle(titleText);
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
     * Brings the cache state of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Radio191013 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without a playlist or cache service nothing is checked, and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in, so no row counts as current.
                    AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = owner.playlist.size();
                    changed = false;
                    // The loop checks cancellation before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            // Fetch the cache item
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // First check for lost files, then for files that need downloading.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cachingEnabled
                                            && owner.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0) {
                                        String localPath = owner.audioCacheService.getLocalPath(uri);
                                        File cachedFile = new File(localPath);
                                        isCached = (cachedFile.exists());
                                    }
                                    if (!isCached) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started again; otherwise a PLAYING or STREAMING mark on an item
                                // that is not current, such as an earlier track, becomes STOPPED.
                                if (resumeQueued
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, unchanged otherwise.
                            if (samePlaylist && isCurrent) {
                                // Mirror the player's state on the current item
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only check for lost files
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cachingEnabled
                                            && owner.audioCacheService != null
                                            && fromUri != null
                                            && fromUri.length() > 0) {
                                        String localPath = owner.audioCacheService.getLocalPath(fromUri);
                                        File cachedFile = new File(localPath);
                                        isCached = (cachedFile.exists());
                                    }
                                    if (!isCached) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                changed = false;
            }
            // Boxes the flag for the raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when some record changed and the task was not cancelled.
            if (!this.isCancelled() && changed) {
                if (owner.playlistRecycler != null) {
                    RecyclerView.Adapter adapter = owner.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the activity's
     * playlist, a failed load triggers expansion, and an expansion error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service holding no playlist also counts as the same.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = currentShuffleMode();
                // The manager's static slot holds the loaded playlist; a null slot leaves
                // everything unchanged.
                Playlist loadHolder = Radio191013_PlaylistManager.getCurrentPlaylist();
                if (loadHolder != null) {
                    playlist = loadHolder;
                    // Repeat resets to OFF, while shuffle keeps the mode in effect before the
                    // load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back to the file after being synced and shown.
                    savePlaylistFile();
                    if (samePlaylist) {
                        // If the playing playlist was updated, make sure we don't lose track state
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls, and restarts blinking if the service is paused on
                    // the new playlist.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (progressHider != null) {
                                    progressHider.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale stored playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = currentShuffleMode();
                Playlist loadHolder = Radio191013_PlaylistManager.getCurrentPlaylist();
                if (loadHolder != null) {
                    playlist = loadHolder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        // If the playing playlist was updated, make sure we don't lose track state
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so the refresh progress is hidden even when the slot was
                // empty.
                hideRefreshItem();
            } else if (!"com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev622020.app682037.Radio191013.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; an ERROR status must name a PlaylistStatus
                // constant, and only ERROR_EXPANDING hides the refresh progress.
                String errorStatusKey = intent.getStringExtra(
                        "com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (errorStatusKey != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusKey);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
