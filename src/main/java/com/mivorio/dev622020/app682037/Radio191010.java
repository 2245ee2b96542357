/*
 * Runs a playlist screen with transport controls over a list of tracks. onStart binds AudioService
 * and AudioCacheService and registers three broadcast receivers; onStop undoes all of it. The
 * playlist reaches the activity through Radio191010_PlaylistManager: the activity starts a LOAD,
 * EXPAND or SAVE intent, the two sides swap Playlist objects through the manager's static cached
 * playlist, and completion arrives as a broadcast to PlaylistManagerReceiver. Player broadcasts
 * drive the title, time, seek bar and play/pause buttons. Context-menu actions lead into a
 * permission chain ending at SetRingtoneService, into cache downloads, or into track-info dialogs.
 * CacheSyncTask runs once both services are connected and brings the cache records in line with
 * the player.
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

public class Radio191010 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Both keys are written to the activity's own preferences by saveListPosition, next to
     * LIST_INDEX_KEY, each time the list position is saved.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Used as the builder path in onCreate and expandPlaylist, so a built playlist and an expanded
     * playlist carry the same path.
     */
    private static final String PLAYLIST_KEY = "Radio191010/radio_playlist_682037_622020_191010";
    /**
     * The LOAD, EXPAND and SAVE intents all pass this file name, so the manager reads and writes
     * one file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio191010_playlist.json";
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static final MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

    private static boolean sEnabled = true;

    /**
     * These bundle keys pair each onSaveInstanceState write with the matching onCreate read.
     * Renaming a key on only one side silently loses that piece of state when the activity is
     * recreated.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * -1 means no color chosen yet; onCreate replaces it with the accent color. The share actions
     * pass it to ColorUtils.getAppName when building their fallback message.
     */
    int themeColor = -1;
    /**
     * Set from onToolbarSwatchReady whenever a real dominant color arrives, then painted as the
     * background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can restore it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * These strings feed dialog 2 in onPrepareDialog. showTrackInfo fills them, and they are saved
     * and restored with the instance state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
     * parcelable, and onCreate treats a restored value as a reason to reload the playlist at once.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated once per dialog 2 instance in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both depend on the dialog having been
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for new info, captured from the scroll
     * view on save, and reapplied in a posted scrollTo after the views are filled.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy call
     * cancel(true) on it and null it.
     */
    Cancelable trackInfoTask;
    /**
     * isNewHtml compares a track URI against this value. When they are equal, onPrepareDialog
     * shows an empty result instead of starting a new stream fetch. It is kept across recreation
     * through LAST_BAD_HTML_KEY.
     */
    volatile String lastBadHtml;

    /**
     * When true, onServiceConnected and refreshList start track 0 and then clear it. onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether the playlist goes through the manager (load on create, reload on restart,
     * save on stop) or is built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle, and
     * it is recomputed in onCreate when no bundle exists.
     */
    private boolean needRefreshAction;

    /**
     * Pending context-menu action (1 ringtone, 2 notification, 3 alarm) and its track index. They
     * survive the gaps between permission dialogs, system permission results and the
     * write-settings screen. -1 means nothing pending, and each path that ends the flow resets
     * both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the visible one instead of
     * queueing another toast.
     */
    private Toast toast;

    // Audio playback
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. A null field therefore means the receiver is not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true in onServiceConnected. Together with serviceStarting it stops
     * onStart and playTrack from binding a second time while a bind is pending.
     */
    private boolean serviceBound = false;
    /**
     * True between the cache service connecting and either its disconnect or onStop's unbind.
     */
    private boolean cacheBound;

    /**
     * Starting colors only; onCreate calls applyToolbarColor(-1), which overwrites textColor from
     * the theme when the attribute resolves and always reassigns iconColor.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * The activity's playlist. It stays null until it is built in onCreate or delivered by the
     * manager, and it may be swapped for the service's instance when both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Created in onCreate. It is used to restore and save the first visible row through the
     * activity preferences.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private PlaybackTimer listHolder;

    /**
     * Null until the options menu exists or when the refresh item was removed. refreshPending
     * remembers a spinner request made before the menu existed so onCreateOptionsMenu can start it
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * Looked up only in the Stopped branch of the player receiver and nulled in onStop. While it
     * is null, position updates go to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Cached view lookup. playTrack and onStop set it to null, and updateNowPlaying treats null as
     * a request to reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * True from the moment a bind is requested until onStop unbinds, so onStart does not issue a
     * second bind for the same connection.
     */
    private boolean serviceStarting = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * Flags that gate context-menu entries and their handlers. Ringtone, notification and alarm
     * start disabled, so those entries are neither added nor acted on; share is enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * At most one sync runs. refreshCache starts a task only while this is null, and onStop
     * cancels it and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Phase of the blinking time display while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the activity's main thread.
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the text for a shared track: the title, then any of artist, album and year in
     * parentheses, then the URI when the item asks for it, all wrapped in the listening_to string.
     * Title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title, only
     * the URI is used and no metadata is added; with neither, the inner text is empty.
     */
    private String formatNowPlaying(final AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            // An empty or null title falls back to the URI. This skips the metadata branch, so a
            // URI-only entry never gets a parenthesised suffix.
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only the parts that are present are comma-joined, so no leading or doubled comma
                // appears. Album "B" alone gives " (B)"; album and year give " (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Streams that display their address get the URI appended after a space, for
                // example "Song (A) http-address".
                if (item.showsUrl()) {

                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the pending action first, so the dialog callbacks and onRequestPermissionsResult can
     * find it later. If storage writing is already granted, it runs the action right away and
     * clears the state. Otherwise it either explains and asks, or asks the system directly.
     */
    private void ensureStoragePermission(final int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation should be shown, so a confirm dialog comes
            // before the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener retryHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // OK repeats the system request with the stored code, and the answer
                            // arrives in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio191010.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            // showConfirmDialog wires Cancel to this same listener, so cancelling
                            // lands here and drops the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        retryHandler, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // Direct request; the code 1, 2 or 3 comes back unchanged in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio191010.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes match the context-menu group ids: 1 sets a ringtone, 2 a notification sound, 3
            // an alarm sound. Any other code does nothing except clear the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action has already run synchronously, so nothing remains pending.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a cached copy no older
     * than cacheMillis. For example, 24 * 3600 * 1000 = 86,400,000 ms is one day, and 0 forces a
     * fresh read. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long cacheMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.LOAD",
                null, this, Radio191010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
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
        removeDialog(2);
    }

    /**
     * Called with the fetch outcome for an item. It clears the pending-fetch fields right away,
     * then posts the dialog work to the handler so the dialogs are swapped on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog 3 is removed rather than dismissed, so the next info
                    // request builds a new one and its prepare step starts a new fetch.
                    removeDialog(3);

                    final String eol = System.getProperty("line.separator");

                    // No result, or the very instance returned by LoadResult.empty(), leaves only
                    // the item title and blanks trackInfoShoutcast, so onPrepareDialog hides that
                    // section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A reported song title goes below the item title after a blank line:
                        // "Station" plus "Artist - Song" gives "Station", an empty line, then
                        // "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // These sources give no artist, album or year, so those fields are blanked and
                    // their dialog sections become GONE.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2): onPrepareDialog fills the views only while
                    // it is true, and onSaveInstanceState records it.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, because they can
     * be separate objects. It then stores the name under PLAYLIST_MODE with a synchronous commit.
     * A toast appears only for a non-empty status; the options-menu callers pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String status) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field. The
     * name is then committed under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String status) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A back press or
     * outside touch goes to cancelHandler instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener retryHandler,
                                   final DialogInterface.OnCancelListener cancelHandler) {

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok, retryHandler)
                .setNegativeButton(R.string.button_cancel, retryHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the service holds this screen's playlist, so playback of another playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True while the track-info dialog 2 is meant to be open. The dialog's OK and cancel listeners
     * clear it, and the bundle carries it across recreation.
     */
    boolean showingTrackInfo;

    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null value counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From API 23 writing system settings needs a special grant that Settings.System.canWrite
     * reports; earlier releases have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Records the pending action, explains the need, and on OK opens the system write-settings
     * screen for this package with request code 50. onActivityResult picks up from there and moves
     * on to the storage check.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        final DialogInterface.OnClickListener retryHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                retryHandler, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages. The toast is created once and then has its text replaced.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; if that attribute does not resolve (0),
     * the previous textColor stays. iconColor starts as textColor and becomes the theme swatch's
     * accent color when the theme resolves. Views that are absent from the layout are skipped.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            // No color given: take the text color from the toolbar theme
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbarTheme));
        } else {
            textColor = color;
        }

        iconColor = textColor;

        // The icon color is tied directly to the toolbar theme
        final int icon_color_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (icon_color_theme != 0)
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, icon_color_theme), textColor);

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its color with the tint.
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refuses unless external storage is mounted, a playlist exists and the index is valid. Live
     * streams are refused, and a ringtone is refused on a device with no phone radio. Otherwise it
     * sends the item, playlist folder and sound type to SetRingtoneService. Each refusal shows a
     * long toast naming the reason.
     */
    private void setAsSound(final int index, final int type) {
        final String externalStorage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Radio191010.this, SetRingtoneService.class);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; without one the text is dropped.
     */
    private void setTimeText(final String message) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(message);
    }

    /**
     * Moves the activity playlist's cursor, reads the item from the adapter, hands the playlist to
     * the service and starts playback at the index. Clearing trackTitleView makes the next
     * updateNowPlaying load the new title. Nothing happens while the adapter has no item at that
     * index or the service is not yet known.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Same value 3 that onStart and onClick send as the PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // If the bind has not completed, onServiceConnected will call updateNowPlaying itself;
            // otherwise the screen is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * On connection it stores the service and updates the screen. It then reconciles playlists: if
     * the service holds a non-empty playlist that is the same as ours, its instance replaces ours;
     * if it holds none or an empty one, ours is handed over; a different non-empty playlist is
     * left alone. Finally it tries the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder sBinder = (ServiceBinder) binder;
            // The service instance comes from the reference held by the binder, so this works only
            // for a binder of type ServiceBinder.
            audioService = (AudioService)sBinder.serviceReference.get();

            serviceBound = true;

            // Updating the UI depends on serviceBound
            updateNowPlaying();

            // A paused player makes the time display blink as soon as the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Check that the service playlist matches the current one
                Playlist matched = audioService.getPlaylist();
                if (matched != null && matched.size() != 0) {
                    if (playlist.isSamePlaylist(matched)) {
                        // The service is playing a playlist with the same keys and
                        // size.  Make sure that the most recently loaded version of the
                        // playlist is being used.

                        playlist = matched;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(matched);
                    }
                } else {
                    // The service has no playlist yet, so hand it the current one.

                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If autoplay is pending, start playing now.

                if (autoPlayPending) {
                    // playTrack runs after the playlists have been reconciled, so the service
                    // plays the playlist chosen just above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // refreshCache needs both services, so whichever connection arrives second starts the
            // sync.
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // The platform calls this when the service's process is lost, not on unbindService;
            // onStop clears the flag for a normal unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder sBinder = (ServiceBinder) binder;
            // The cache file name must be set before refreshCache, so the sync works against this
            // screen's records.
            cacheService = (AudioCacheService)sBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCacheFile("Radio191010_cache.dat");
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // The cached PlaybackTimer reference is dropped together with the cache service.
            listHolder = null;
        }
    };

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // Starts a sync only when both services are known and no earlier task is held.
        if (audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            // host has to be assigned before execute, because doInBackground reads the playlist
            // and services through it.
            cacheTask.host = this;
            cacheTask.execute();
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is loaded only when the view
     * cache is empty, a missing position (-1) shows "0:00", and during playback progressUpdater is
     * queued to run one second later.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the time view between visible and invisible, making it flash while paused.
     * With blinkVisible false, the first tick hides the text and the next shows it. Pause starts
     * the timer; Preparing, Playing, Stopped and onDestroy stop it.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while playing: it copies the service position into the seek bar when
     * present, then the time text, and reposts itself on the same view only while the service
     * still plays. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and the playlist are known and the service's playlist is the
     * same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when there is no TelephonyManager or the device reports any phone type; false only for
     * PHONE_TYPE_NONE, which is what keeps the ringtone option away from devices without a phone
     * radio.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                return true;

        return false;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else, so callers pass only those three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts a rebuild from resources: it puts a new empty playlist into the manager's static
     * cache, carrying the path, automatic expansion, the current shuffle mode, repeat OFF and this
     * class as owner. It then passes the resource ids of the file, title, description and type
     * arrays, asks for a save afterwards, and starts the spinner. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops the spinner, as does onStop.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio191010_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio191010_PlaylistManager.setCachedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191010_track_files);
        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191010_track_titles);
        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191010_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191010_track_types);
        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
     * keeps its view state. It scrolls to the row saved by saveListPosition, where 0 is the
     * default. A pending autoplay starts track 0 only when the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_radio191010) ;
                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, together with the playlist's playback state and current index. The commit is synchronous,
     * so the values are written before the call returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced onto the action bar when visible, otherwise removed. The refresh item is
     * kept only when needRefreshAction holds, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {

            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false) ;
    }

    /**
     * Without a menu item yet, it only records refreshPending, which onCreateOptionsMenu and the
     * saved state carry forward.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a later menu creation does not restart a stopped spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Return from the write-settings screen started by requestWriteSettingsPermission. If the
        // grant now exists and an action is pending, the storage-permission step continues with
        // the same code and track index; otherwise the pending action is dropped.
        if (requestCode == 50) { // Result of the write settings screen
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index (0 without a playlist).
     * Prev and next go to the service when it plays this playlist; otherwise they only move this
     * playlist's cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // currentPlaylistMode.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // mode counts as OFF, so the first tap asks for ONE_TRACK.
            final Playlist.RepeatMode mode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set in
     * onCreateTrackContextMenu. An id of -1 or an unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound actions need the system-settings grant first; ensureStoragePermission
                    // then checks storage and finally calls setAsSound.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                // A share of one row builds its text through formatNowPlaying,
                                // with a fallback that names the app when the text comes out
                                // empty.
                                String message = formatNowPlaying(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ColorUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog
                            // for the progress dialog reads it to choose and start the fetch.
                            infoItem.type.isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only downloadable, non-live items are fetched. When the cache service is bound
                // the call is direct; otherwise a DOWNLOAD intent carries the URI and the autoplay
                // flag, which is true here and false for group 12.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (playlist != null && cacheService != null) {
                        final AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                            cacheService.cancelDownload(cancelItem.uri);
                    }
                    break;

                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null) {
                        // Pause applies only when the service plays this playlist and the chosen
                        // row is its current track; other rows are ignored.
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {

                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                final Intent pausingIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pausingIntent);
                            }
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            // Stop uses the same rule as pause: only the service's current track
                            // of this playlist is affected.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {

                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                final Intent stoppingIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stoppingIntent);
                            }
                        }
                    }
                    break;

                case 18: // reset
                    // The service is reset only for its current track of this playlist. The
                    // cache's stored progress for the row's URI is set to 0 whenever the cache is
                    // bound, and the rows are redrawn if either reset happened.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {

                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.reset();
                                refresh = true;
                            }

                            if (cacheService != null) {
                                refresh = true;
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            if (refresh) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null) {
                        final AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev622020.app682037.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Returns true for actions handled here. Shuffle items, repeat items without a playlist, and
     * unknown ids return false so that the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String message = "";

                // The service's now-playing title is preferred unless it equals the no_track
                // string, with the URI added when the current item shows it. Otherwise the
                // playlist's current item is formatted, and an empty result falls back to a
                // message naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (message.length() > 0)
                            message += " ";

                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the playlist's current item (what the play button would play)

                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved before expansion so refreshList can scroll back to
                // the same row once the rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // handled is set to false after applying the mode, so the superclass also receives
                // the shuffle item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and playback state on every pause, before the activity may be
        // stopped or killed.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Builds the screen: it inflates the controls, hooks up the buttons and list, restores the
     * bundle, then either asks the manager to load, builds the playlist from resources, or waits
     * for a manager job already in progress. The services are not bound yet; onStart does that.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191010_activity_title);

        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated view keeps the id from its own layout instead of taking an
            // assigned one.
            controlStub.setInflatedId(View.NO_ID);

            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip re-measuring itself when row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorUtils.getAccentColor(this);

        boolean stopped = false;

        // stopped becomes true when the info dialog was showing or a fetch was in progress; in
        // either case the playlist is reloaded with a zero age limit.
        if (savedInstanceState != null) {
            stopped = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                stopped = true; // Track info was being fetched
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            // A spinner requested before the menu existed is carried over and started when the new
            // menu appears.
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        autoPlayPending = false;

        // If a playlist is loading or expanding in the background, don't do anything here.
        // Playlist will be populated when the service finishes.
        if (!Radio191010_PlaylistManager.isLoadingOrExpanding(this)) {

            // Runs only when the manager is idle; otherwise its completion broadcast delivers the
            // playlist. An expandable playlist is loaded from the saved file, accepting a copy up
            // to one day old unless a reload is forced as described above.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191010_track_types,
                    R.array.Radio191010_track_files);
            if (playlistExpandable) {
                // This activity can refresh
                needRefreshAction = true;

                // Reload right away when track info is showing or being fetched
                loadPlaylist((showingTrackInfo || stopped) ? 0 : 24 * 3600 * 1000);
            }
            else {
                // The playlist is not expandable, so no loading will occur.  Create it now
                // and refresh the ui.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built in memory straight from the four resource
                // arrays and shown right away, without the manager.
                builder.path = PLAYLIST_KEY;
                builder = builder.addTracks(this, R.array.Radio191010_track_files,
                        R.array.Radio191010_track_titles,
                        R.array.Radio191010_track_descriptions,
                        R.array.Radio191010_track_types);

                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {

            // Playlist built in the background while this activity was not running
            if (savedInstanceState == null) {
                // The needRefreshAction was not saved, so update it now
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191010_track_types,
                        R.array.Radio191010_track_files);
                // Without a bundle, the refresh action follows whether the playlist can be
                // expanded.
                needRefreshAction = playlistExpandable;
            }

            // A manager expansion already running when the screen opens shows the spinner until
            // its broadcast arrives.
            if (Radio191010_PlaylistManager.isExpanding(this)) {
                // Playlist is in the process of being expanded
                startRefreshSpinner();
            }
        }

        // Set the hardware buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layoutAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Attaches the ad view to the content ad layout.
        AdManager.attach(this, layoutAdLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops a running fetch and
     * removes the dialog, so the next request builds a new one. Dialog 2 is the info dialog built
     * on the inflated info layout. Its OK button and its cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        switch (id) {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                result = builder
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Cancels any running info fetch, stops the blink timer and drops the service reference, so
     * callbacks after destruction find nothing to act on.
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
     * Runs before each display of a managed dialog. For 2 it copies the stored fields into the
     * views; for 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (heading, divider line and text) shows or hides as a unit:
                // visible when its field is non-empty, otherwise all three GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out, since
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a ShoutcastInfoTask on its URI unless the URI equals lastBadHtml,
            // in which case the empty result is shown at once. Other items get an asset or file
            // info task built with a listener that holds this activity and the item.
            final AudioItem fileItem = trackInfoItem;
            if (fileItem != null) {
                if (fileItem.type.isLiveStream()) {
                    if (isNewHtml(fileItem.uri)) {
                        trackInfoItem = fileItem;
                        trackInfoTask = new ShoutcastInfoTask(new Radio191010TrackLoadListener(this, fileItem));
                        ((ShoutcastInfoTask) trackInfoTask).execute(fileItem.uri);
                    } else {
                        showTrackInfo(fileItem, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = fileItem;
                    final TrackInfoListener fileInfoListener = new Radio191010TrackInfoListener(this, fileItem);

                    if (fileItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(fileInfoListener);

                        try {
                            // Asset path: "folder/uri" when the playlist has a non-empty folder,
                            // otherwise the URI alone. With folder "sounds" and URI "a.mp3",
                            // openFd opens "sounds/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetUri = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileItem.uri : fileItem.uri;

                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(assetUri));
                        } catch (final IOException e) {
                            // Opening the asset failed, so the fetch state is cleared and a
                            // Radio191010TrackInfoRunnable for the item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191010TrackInfoRunnable(this, fileItem));
                            }
                        }
                    } else {
                        trackInfoTask = new FileInfoTask(fileInfoListener);
                        ((FileInfoTask) trackInfoTask).execute(fileItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and a toast tells so. The
                // removal is posted so it runs after this prepare call.
                if (handler != null) {
                    // The toast runnable is posted so it runs after this prepare call returns.
                    handler.post(new Radio191010ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission, and the track index comes from
     * permissionRequestArg. An empty grantResults array means the request was cancelled, so
     * nothing is set. Both pending fields are reset afterwards for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * On return to an expandable screen it refreshes the ads and asks the manager's status.
     * EXPANDED runs a fresh expansion, SAVED reloads with a one-day age limit (86,400,000 ms), and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio191010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Change to a 1 day expiration
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The static cached playlist is the channel to the manager: it must hold this playlist before
     * the SAVE intent starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.action.SAVE",
                null, this, Radio191010_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio191010_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service's playlist is not the one this screen showed but is the same playlist as
        // the new one, the service's current track is carried over. It uses the service's index
        // when that index still points at the playing item; otherwise it finds the item in the new
        // playlist, first by item and then by URI. For example, index -1 with the playing item
        // found at 2 sets the new playlist to 2, and a miss on both searches leaves its index
        // unchanged. The service's playback state is copied in either case.
        if (audioService != null && newPlaylist != null) {
            final Playlist matched = audioService.getPlaylist();
            if (matched != null) {
                Playlist.prepare();
                if (!matched.matches(playlist)) {
                    // The service plays another playlist; leave it alone
                    if (!matched.isSamePlaylist(newPlaylist))
                        return;

                    int matchedIndex = matched.getCurrentIndex();
                    if (matchedIndex == -1 ||
                            !AudioItem.areSame(matched.getItem(matchedIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchedIndex = newPlaylist.indexOf(currentItem);
                            if (matchedIndex == -1)
                                matchedIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            matchedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(matchedIndex))
                        newPlaylist.setCurrentIndex(matchedIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always ends up with the new instance, even when it had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved, so onCreate knows to force a fresh playlist load after
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();

                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with the START action and player type 3 unless a bind is done or
     * pending, binds the cache service, registers the three receivers if absent, and refreshes the
     * now-playing views. The connection callbacks finish the setup once each bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                final Intent startIntent = new Intent(
                        "com.mivorio.dev622020.app682037.audio.action.START", null,
                        this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // read by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setAsSound starts it.
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Manager outcomes for load, save and expand, plus errors, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It then drops the cached
     * views and stops the spinner. The order matters: onStart re-binds and re-registers only when
     * these flags and fields are reset.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio191010_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopRefreshSpinner();
    }

    /**
     * A dominant color of -1 means none was found, and the controls keep their background. The
     * font color always passes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int appBarFontColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(appBarFontColor);
    }

    /**
     * Each entry's group id names the action and its item id is the row index, which
     * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
     * entry also needs a phone radio. Invalid indices get an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState constant name, because valueOf
                    // throws for any other value, including null.
                    String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);

                    // Update other views based on the playback state of the player

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, ends any blinking
                        // and resets the progress to zero, before the track starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;

                        // Playing refreshes the title and time, which also queues the per-second
                        // updater, and shows the time steadily.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // The seek bar is found here on first need. The title is blanked after a
                        // stop unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so each row's play state matches
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, shown as "0:00".
                        int seek = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek);
                        setTimeText(TimeFormatter.format(seek));
                    } else {
                        int seek = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seek));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the player is stopped, any new text is
                    // blanked unless the current status is no_track: with status "Song" and text
                    // "Song B", the title becomes empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // While the player is stopped, clear the status text unless it
                        // shows the "No Track" text.

                        if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // The error message replaces the track title; a missing message leaves the
                    // title as it was.
                    String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both the success and the error broadcasts end here without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's cached playlist with repeat forced OFF and the
     * current shuffle mode, sync the service and refresh the list. LOADED also saves it back and
     * updates the now-playing views; EXPANDED also stops the spinner. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // autoPlay is computed before the playlist is replaced, so it compares the service
            // against the previous playlist; if true, the service is handed the new one.
            if ("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update playlist contents with the one loaded.

                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = currentPlaylistMode();

                Playlist cached = Radio191010_PlaylistManager.getCachedPlaylist();
                // With no cached playlist nothing changes, and the screen keeps its current list.
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand now.  The playlist did not load as expected.

                expandPlaylist();
            } else if ("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved.  No action here.
            } else if ("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist contents with the one expanded.

                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = currentPlaylistMode();

                Playlist cached = Radio191010_PlaylistManager.getCachedPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a cached playlist arrived.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev622020.app682037.Radio191010.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    final PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * doInBackground walks the playlist off the main thread and returns a Boolean telling whether
     * any cache record changed. onPostExecute redraws the rows only when something changed and the
     * task was not cancelled. The loops check isCancelled on each item so onStop's cancel ends the
     * walk early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191010 host;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (host.playlist != null && host.cacheService != null) {
                // Read once per run, so a setting changed mid-walk applies from the next sync.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so no row
                    // counts as the current one.
                    AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int size = host.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        final AudioItem item = host.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off, its URI is
                                // empty, or its local file no longer exists.
                                if (cacheItem.downloaded) {
                                    // File is pinned in the cache

                                    boolean notCacheable = cacheEnabled && host.cacheService != null && uri != null &&
                                            uri.length() > 0 && new File(host.cacheService.getLocalPath(uri)).exists() ?
                                            false : true;

                                    if (notCacheable) {
                                        // Unpin files that are not cached
                                        host.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED, downloadable, non-live item is
                                // downloaded now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Item should have been downloaded
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED. After the player
                                    // moves from row 2 to row 3, row 2 becomes STOPPED here and
                                    // row 3 is marked below.
                                    if (!samePlaylist || !sameItem) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while the player
                            // plays, and PAUSED while paused; in other states its record is left
                            // as it is.
                            if (samePlaylist && sameItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin cleanup runs, since no row can be
                    // current.
                    int size = host.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        final AudioItem item = host.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;

                            if (host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // File is pinned in the cache

                                    boolean notCacheable = cacheEnabled && host.cacheService != null && uri != null &&
                                            uri.length() > 0 && new File(host.cacheService.getLocalPath(uri)).exists() ?
                                            false : true;

                                    if (notCacheable) {
                                        // Unpin files that are not cached
                                        host.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                final AudioCacheService service = host.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // result always comes from doInBackground as a Boolean, so the cast holds.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
