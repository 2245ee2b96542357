/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and an
 * options menu, all driving AudioService through start intents while listening to its broadcasts.
 * onStart binds AudioService and AudioCacheService and registers three receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters them, so those two methods must stay
 * paired. The playlist field is built straight from resource arrays, or is loaded, expanded and
 * saved by Radio191012_PlaylistManager, whose broadcasts replace it. Track info comes from
 * background tasks behind dialogs 3 (progress) and 2 (result). Ringtone, notification and alarm
 * setting pass through a settings-then-storage permission chain that carries its request in
 * pendingPermissionType and pendingTrackIndex.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Radio191012 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean debugFlag = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ActivityNavigationHelper parentHelper
            = new MivorioActivity.ActivityNavigationHelper();
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorUtils.getAccentColor, and the
     * share paths pass it to ColorUtils.getAppName for the fallback text.
     */
    int accentColor;
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and nulled in onDestroy. It stays null until the
     * bind completes, which is why every use in this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Non-null while a sync task is in flight. refreshCache starts a new task only while this is
     * null, and onStop cancels the task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside dialog 2. onSaveInstanceState captures it from the
     * live ScrollView, and onPrepareDialog posts a scrollTo with it once the view is laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is stored in the saved state under "GettingTrackInfo",
     * so a recreated activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared when results arrive in showTrackInfo.
     */
    Cancelable trackInfoTask;
    /**
     * A live-stream URI held here makes isNewHtml report it as not new, so onPrepareDialog shows
     * empty info for it instead of starting a Shoutcast fetch. It survives recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first bind or list refresh that finds the service ready plays track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before the options menu exists; onCreateOptionsMenu
     * then expands the refresh item and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be the same object the service plays, since the bind
     * and the manager broadcasts can swap in the service's list.
     */
    private Playlist playlist;
    private PlaybackTimer cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with pendingTrackIndex, holds the ring-sound request (1 ringtone, 2 notification, 3
     * alarm) while the permission dialogs are up; -1 in either means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private PlayerType playbackMode;
    /**
     * One Toast is reused, so quick repeated shuffle or repeat taps replace the text on screen
     * instead of queueing new toasts.
     */
    private Toast toast;
    /**
     * Recomputed by applyToolbarColor, which uses textColor to tint the play, pause and stop icons
     * and to colour the title and time texts.
     */
    private int textColor;
    private int tintColor;
    /**
     * serviceBound mirrors playerConnection's state. serviceStarting marks a bind already
     * requested, so onStart and playTrack do not issue a second bindService before the first
     * connects; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These flags gate both the context menu entries and their handlers. Only share starts
     * enabled, so ringtone, notification and alarm entries appear only if something sets the
     * flags.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private boolean blinkOn;
    /**
     * The no-argument Handler attaches to the looper of the thread that constructs the activity,
     * so runnables posted from background fetch callbacks run on that thread.
     */
    private final Handler handler;
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Flashes the elapsed-time text while playback is paused; the Paused state starts it and
     * Preparing, Stopped and Playing stop it and leave the text visible.
     */
    private RepeatingTask blinker;
    /**
     * Polls the service position once per second and reschedules itself only while the service
     * reports playing, so the chain ends by itself on pause or stop; updateNowPlayingUi starts it
     * again.
     */
    private Runnable progressUpdater;

    public Radio191012() {
        // Starting values; -1 in the colour, permission and rotation fields means not yet set.
        accentColor = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playbackMode = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        tintColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareVisible = true;
        blinkOn = false;
        handler = new Handler();
        lastRotation = -1;
        // Bridges the bound AudioService into the activity and reconciles which playlist the
        // service holds with the one on screen.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service rather than the service itself;
                // get() can return null, which the null checks below allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Refreshes title, time and buttons from the service before the playlists are
                // reconciled.
                updateNowPlayingUi();
                // Re-entering the screen while this list is paused restarts the blinking time
                // display that the Paused broadcast would otherwise have started.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (Radio191012.this.blinker != null) {
                            Radio191012.this.blinker.start();
                        }
                    }
                }
                // Three cases: the service already plays this same list, so the activity adopts
                // the service's copy and keeps its current index and state; the service has no
                // list or an empty one, so it receives ours; or it plays a different list, which
                // is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The adapter must be pointed at the adopted object, or row highlights
                            // would track the old copy.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // A start queued before the service was ready is carried out here exactly
                    // once.
                    if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
                // The cache sync needs both services; whichever connection completes second is the
                // one whose call actually starts the task.
                refreshCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService still refers to the old instance until
                // onDestroy clears it.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                // Points the cache service at this screen's own record file before the first sync
                // reads it.
                cacheService.setCacheFile("Radio191012_cache.dat");
                refreshCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // cacheLoader is cleared together with the cache connection.
                cacheLoader = null;
            }
        };
        // Each tick flips visibility, so the time text shows on one tick and hides on the next, at
        // whatever interval RepeatingTask uses.
        blinker = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                if (Radio191012.this.currentTimeView != null) {
                    if (blinkOn) {
                        Radio191012.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio191012.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none yet; the text then shows "0:00".
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        // The reschedule is posted on whichever view exists, the seek bar if it
                        // has been found, otherwise the time text.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setTimeText(TimeFormatter.format(pos));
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
    }

    /**
     * Builds the share line for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; an item whose showsUrl is true gets " " and its URI appended.
     * An item without a title falls back to its URI, or "" if that is empty too, and a null item
     * gives "". The result is always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String s;
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // present, and the parts are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.showsUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a ring sound, after WRITE_SETTINGS is confirmed. The request is
     * stored first because the permission answer comes back asynchronously to
     * onRequestPermissionsResult. The request code equals the type (1, 2 or 3), which is how that
     * callback tells the requests apart.
     */
    private void applyWithStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission." +
                "WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission." +
                    "WRITE_EXTERNAL_STORAGE")) {
                // When the system says a rationale should be shown, the app explains first. OK
                // then requests the permission, while Cancel, any other button or dismissing the
                // dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191012.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already held, menu types map to ring-sound types: 1 ringtone
            // stays 1, 2 notification stays 2, 3 alarm becomes 4. The pending state is then
            // cleared because nothing waits for a callback.
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. limit is the maximum age
     * in milliseconds (86400000 ms is 24 hours), and the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long limit) {
        Intent intent;
        intent = new Intent("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.LOAD", null, this, Radio191012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191012_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", limit);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res;
        String[] names;
        res = getResources();
        names = res.getStringArray(R.array.activity_000_classes);
        return names;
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
    protected boolean isToolbarEnabled() {
        boolean enabled;
        enabled = true;
        return enabled;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detail;
        detail = false;
        return detail;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title;
        title = getString(R.string.Radio191012_activity_title);
        return title;
    }

    /**
     * Clears the pending fetch, so a recreated activity does not restart it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Dialog 2 fills its views from the track fields when it is shown; new info opens at the top.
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
     * Called by a fetch listener, possibly off the UI thread, so all dialog and field work is
     * posted to the handler. The pending-fetch fields are cleared first so a later recreation does
     * not restart a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String sSep;
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one with fresh callbacks.
                    removeDialog(3);
                    // A usable Shoutcast result extends the title with the current song after a
                    // blank line, for example "Station" plus two line separators plus "Song". The
                    // stream section then has one line each for status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (result != null && result != LoadResult.empty()) {
                        sSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + sSep + sSep + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sSep +
                                         getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + sSep +
                                         getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + sSep +
                                         getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + sSep +
                                         getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream; the description comes from the playlist item itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New info always opens at the top rather than at the last saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the on-screen list and to the service's list, which may be a
     * different object, then stores the mode name under "PLAYLIST_MODE". A null or empty message
     * means no toast; the options menu paths use that to change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message) {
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
                    // The mode is written to a preferences file named after AudioActivity rather
                    // than to this activity's own getPreferences file; commit writes it
                    // synchronously.
                    String lastFile = "com.mivorio.dev622020.app682037.AudioActivity";
                    int lastMode = 0;
                    SharedPreferences prefs = getSharedPreferences(lastFile, lastMode);
                    if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                    String key = "PLAYLIST_MODE";
                                    String modeName = "";
                                    modeName = mode.name();
                                    editor.putString(key, modeName);
                                    editor.commit();
                                }
                            }
                            if (message != null && message.length() > 0) {
                                    showToast(message);
                                }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service receives it
     * through setRepeatMode and the key is "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                    playlist.repeatMode = mode;
                }
                String lastFile = "com.mivorio.dev622020.app682037.AudioActivity";
                int lastMode = 0;
                SharedPreferences prefs = getSharedPreferences(lastFile, lastMode);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                String key = "REPEAT_MODE";
                                String modeName = "";
                                modeName = mode.name();
                                editor.putString(key, modeName);
                                editor.commit();
                            }
                        }
                        if (message != null && message.length() > 0) {
                                showToast(message);
                            }
    }

    /**
     * The same click listener serves both buttons; callers tell OK from Cancel by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, listener).setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller says playback is active and the service holds this very
     * list; in every other case play is shown. Buttons are looked up lazily because the controls
     * come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean active;
        active = false;
        if (show && isPlayingThisPlaylist()) {
            active = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, and true otherwise;
     * onPrepareDialog uses it to decide whether a Shoutcast fetch is worth starting.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml;
        newHtml = false;
        if (html != null) {
            if (html.equals(lastBadHtml)) {
                newHtml = false;
            } else {
                newHtml = true;
            }
        }
        return newHtml;
    }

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
     * First step of setting a ring sound when the system WRITE_SETTINGS grant is missing. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes the
     * stored request from there; any other answer drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app682037"));
                                startActivityForResult(intent, 50);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * and seek bar.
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
     * -1 means derive the text colour from the theme's toolbar swatch; any other value is used as
     * given. A theme attribute that resolves to 0 leaves textColor unchanged. SRC_IN replaces each
     * icon's colour with textColor while keeping its alpha shape.
     */
    private void applyToolbarColor(int color) {
        int temp;
        temp = -1;
        if (color == temp) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getSwatch(this, themeResId));
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeResId), textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before handing off to SetRingtoneService. External storage must report "mounted",
     * the index must be valid, live streams are refused, and a ringtone is refused on a device
     * without a phone radio. type must be 1, 2 or 4, because getSoundTypeName throws on anything
     * else; the service's result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the no_track comparisons in
     * the audio receiver.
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
     * The list's cursor moves first, so the service, which is handed this same list, starts at the
     * chosen track. Nothing is sent when the adapter has no item there or the service is not yet
     * bound.
     */
    private void playTrack(final int index) {
        AudioItem item;
        PlaylistAdapter adapter;
        adapter = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi fetch it again and rewrite
            // it from the service's now-playing text, because that method only sets the title when
            // the cache is empty.
            trackTitleView = null;
            // If the bind was lost, startService has already started playback; rebinding lets the
            // UI catch up once onServiceConnected fires.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, 1);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps ring-sound types to display names for the error toasts: 1 ringtone, 2 notification, 4
     * alarm; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Produces "radio_event" by lowercasing the activity type and adding "_event".
     */
    private static String buildEventName() {
        StringBuilder sb;
        sb = new StringBuilder();
        String activityName = "Radio";
        String trackName = activityName.toLowerCase();
        sb.append(trackName);
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Asks the playlist manager to rebuild the list from resources. A bare playlist carrying path,
     * modes and owner is stored through the static setter before the service starts. The resource
     * array ids travel as extras, and SAVE_AFTER_EXPANDING asks for the JSON file to be written
     * afterwards. The refresh progress stays expanded until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;
        Playlist.ShuffleMode shuffleMode;
        intent = new Intent("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191012_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191012/radio_playlist_682037_622020_191012";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        // Repeat always starts OFF for a rebuilt list, while shuffle carries over from the current
        // state.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio191012_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191012_track_files);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191012_track_titles);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191012_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191012_track_types);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191012_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the position that saveListPosition last stored under "listIndex" (0 if none).
     */
    private void refreshList() {
        PlaylistAdapter adapter = null;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            } else {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191012);
                recyclerView.setAdapter(adapter);
            }
            String listStateKey = "listIndex";
            int listStateDefault = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(listStateKey, listStateDefault);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-start plays track 0 only when the service is stopped, or paused on a
            // different list; if it is already playing or paused on this list, the request is
            // dropped without interrupting it.
            if (autoStartPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    int firstTrackIndex = 0;
                    playTrack(firstTrackIndex);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Priority order: the on-screen list's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        mode = null;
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
     * Records the first fully visible row; -1, which means no row is fully visible, is stored as
     * 0. When a list exists, its playback state name and current index are saved too, all in this
     * activity's private preferences.
     */
    private void saveListPosition() {
        String listStateKey = "listIndex";
        String stateKey = "playerState";
        String trackKey = "currentTrack";
        int listStateDefault = 0;
        int invalidTrackIndex = -1;
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == invalidTrackIndex) {
                listIndex = listStateDefault;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(listStateKey, listIndex);
                    if (playlist != null) {
                        editor.putString(stateKey, playlist.playbackState.name());
                        editor.putInt(trackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service holds the same playlist;
     * all service-driven UI updates check this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        allowed = true;
        int sdkVersion;
        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no phone radio; a missing
     * TelephonyManager is treated as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm;
        boolean available;
        tm = (TelephonyManager) getSystemService("phone");
        available = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == 0) {
                available = false;
            } else {
                available = true;
            }
        }
        return available;
    }

    /**
     * Expands the refresh item as a progress indicator if the menu exists; otherwise it records
     * the wish for onCreateOptionsMenu to honour.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        boolean stopProgress = false;
        startProgressWhenReady = stopProgress;
    }

    /**
     * Does nothing unless the service plays this list. The title is written only while the title
     * view cache is empty, and the one-second progress chain is started only while playing and
     * only once the time view is known.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist object reaches the manager through the static setter, not the intent, so it
     * must be set before startService.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.action.SAVE", null, this, Radio191012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191012_playlist.json");
        Radio191012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service's list neither matches the current list nor is the same playlist as the
        // new one, the method returns without touching the service. Otherwise the new list's
        // cursor is moved to the service's current item, and the service's playback state is
        // copied onto the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // item it is actually playing; otherwise the item is searched in the new list,
                    // first as an object and then by URI, and -1 means it was not found.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service ends up holding the new list, except in the early-return case above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row position, which onContextItemSelected reads back as the track index.
     * The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen. If the grant now holds, the
     * stored request moves on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingPermissionType && -1 != pendingTrackIndex) {
                    applyWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        RecyclerView.Adapter adapter;
        int id;
        if (v != null) {
            id = v.getId();
            // Play hands the service this list and starts at its current index, or 0 when there is
            // no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and is treated as
                // OFF when there is no list.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups
        // go to the superclass. Every known group reports the selection as handled even when its
        // guard skips the action.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ring-sound groups first need the system WRITE_SETTINGS grant, then storage
                // permission; each step stores the request so it can resume after its callback.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // The share text falls back to the app name when it comes out empty; a missing
                // list or item produces an error toast and no share.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String shareText = describeItem(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Dialog 3's onPrepareDialog reads trackInfoItem to start the fetch, so the item
                // must be set before showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a downloadable, non-live item, with
                // autoplay on or off respectively. The call goes to the bound cache service when
                // available, otherwise through a start intent with the same URI and flag.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrack(index);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrack(index);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                // Pause, stop and reset act only when the row is the current track of the list the
                // service is playing; other rows are left alone.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Reset rewinds the service when this row is the one playing and stores progress 0
                // for the row's URI in the cache; the rows are redrawn whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion uses the bound cache service when available, otherwise a start intent
                // to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev622020.app682037.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191012_activity_title);
        // The controls come from a ViewStub; an inflated id of -1 keeps the inflated layout's own
        // id, and the stub is hidden if inflation yields nothing.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            int inflatedId = -1;
            controlStub.setInflatedId(inflatedId);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The RecyclerView and layout manager must exist before refreshList or playTrack run, both
        // of which use them without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean hasTrackInfo;
        // Restores the track-info and refresh state saved by onSaveInstanceState using the same
        // keys. hasTrackInfo is true when a fetch was pending or the info dialog was showing.
        if (savedInstanceState != null) {
            boolean showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = trackInfoItem != null ? true : showingInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        autoStartPending = false;
        // When the manager is not already loading: an expandable list is loaded from its saved
        // file, accepting one up to 24 hours old (0 instead when track info was pending or
        // showing), while a fixed list is built here from the resource arrays and shown at once.
        // If the manager is loading, its broadcast will deliver the list.
        if (!Radio191012_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191012_track_types, R.array.Radio191012_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191012/radio_playlist_682037_622020_191012";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Radio191012_track_files, R.array.Radio191012_track_titles, R.array.Radio191012_track_descriptions, R.array.Radio191012_track_types);
                expander2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander2.shuffleMode = shuffleMode;
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshList();
            }
        } else {
            // On a fresh start with a load already running, the expandable flag is recomputed; on
            // recreation it was already restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191012_track_types, R.array.Radio191012_track_files);
            }
            if (Radio191012_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text colour from the theme until
        // onToolbarSwatchReady supplies one.
        int useCurrent = -1;
        applyToolbarColor(useCurrent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children; both OK and cancel end the showing state.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
            dialog = infoBuilder.setView(trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == 3) {
            // Dialog 3 is the indeterminate wait shown during a fetch; cancelling it cancels the
            // running task and removes the dialog so it is rebuilt next time.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater menuInflater;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar, since 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, or removed
        // entirely when share is hidden.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and stops the blinker so no posted work reaches a destroyed
        // activity, then drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the item URI when its showsUrl is true. Without a service track it
            // describes the list's current item, and an empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor))
                        : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items report not handled, so the superclass also sees them through the
            // final return.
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
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and playback state current even if the activity is
        // then killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track fields only while showingTrackInfo is set and the view
        // exists. Each section's heading, divider and text are shown or hidden together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text has not been laid out yet,
                            // and scrolling before layout would be limited to the old content
                            // height. The offset is restored only when a description section is
                            // present.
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
        } else if (id == 3) {
            // Picks the fetch for the selected item: a Shoutcast query for a live stream with a
            // new URI, an asset file descriptor for a bundled asset, and a file read for anything
            // else. Each task's listener ends in showTrackInfo or a fallback runnable.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String uri = audioItem.uri;
                    if (isNewHtml(uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(
                                new Radio191012TrackLoadListener(this, audioItem)
                        );
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {uri});
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoListener infoListener = new Radio191012TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = assetName;
                            // Assets are looked up under the playlist's folder when it has one,
                            // for example folder "a" and name "b.mp3" give "a/b.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            infoTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191012TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask infoTask = new FileInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio191012ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled;
        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from applyWithStoragePermission; a first result of 0
        // is PERMISSION_GRANTED, and type 3 maps to ring-sound type 4. The pending request is
        // cleared whether or not it was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        PlaylistStatus playlistStatus;
        super.onRestart();
        // Only expandable lists refresh on return: an EXPANDED status re-runs the expansion, and a
        // SAVED status reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            playlistStatus = Radio191012_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        Object returnValue;
        // Set when the instance is retained across a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        returnValue = super.onRetainCustomNonConfigurationInstance();
        return returnValue;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int scrollViewId = R.id.scrollview;
        // The live scroll offset is read only while dialog 2 is showing; the remaining keys mirror
        // the ones onCreate restores.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(scrollViewId);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is re-read on each start.
        playbackMode = PodcastPreferences.getPlayMode(this);
        String func = "com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED";
        String mediaId = "com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED";
        String posChangedId = "com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED";
        String trackChangedId = "com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED";
        String errorId = "com.mivorio.dev622020.app682037.broadcast.ERROR";
        String playAction = "com.mivorio.dev622020.app682037.audio.action.START";
        Class audioServiceClass = AudioService.class;
        String category = "android.intent.category.DEFAULT";
        // The audio service is bound with BIND_AUTO_CREATE (flag 1) unless a bind is already done
        // or pending; the START action and player type ride on the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(playAction, null, this, audioServiceClass);
            intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        // Each receiver is registered only while its field is null, which onStop restores after
        // unregistering, so repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(func);
            audioServiceFilter.addAction(mediaId);
            audioServiceFilter.addAction(posChangedId);
            audioServiceFilter.addAction(trackChangedId);
            audioServiceFilter.addAction(errorId);
            audioServiceFilter.addCategory(category);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        String ringtoneSetId = "com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET";
        String ringtoneErrorId = "com.mivorio.dev622020.app682037.SetRingtoneService.ERROR";
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(ringtoneSetId);
            ringtoneFilter.addAction(ringtoneErrorId);
            ringtoneFilter.addCategory(category);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        String loadBroadcast = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_LOADED";
        String notLoadedBroadcast = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        String savedBroadcast = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_SAVED";
        String expandedBroadcast = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        String playlistErrorId = "com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.ERROR";
        String playlistCategory = "android.intent.category.DEFAULT";
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(loadBroadcast);
            playlistFilter.addAction(notLoadedBroadcast);
            playlistFilter.addAction(savedBroadcast);
            playlistFilter.addAction(expandedBroadcast);
            playlistFilter.addAction(playlistErrorId);
            playlistFilter.addCategory(playlistCategory);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls in line with the service in case it is already bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are written back on stop unless a save is already under way.
        if (playlistExpandable && !Radio191012_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads activity fields in the background, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached title and seek bar are dropped so the next start looks them up again, and the
        // refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        LinearLayout controlsLayout;
        int colorUnspecified;
        colorUnspecified = -1;
        // -1 means no swatch; the background keeps its colour and only the text colour is applied.
        if (swatchColor != colorUnspecified) {
            toolbarColor = swatchColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does not call through to the superclass.
    }

    /**
     * Reconciles the cache service's per-track records with reality in the background. It returns
     * whether anything changed, and onPostExecute then redraws the rows unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191012 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean changed;
            // Needs both the list and the cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When another list is playing, the service's current item is replaced by
                    // AudioItem.empty() for comparison, and playingSameList being false already
                    // keeps the current-track branches off.
                    boolean playingSameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingSameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    // The loop checks cancellation on every step so onStop can end it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is disabled,
                                // the URI is empty, or the local file no longer exists.
                                if ((cacheItem.downloaded) && ((!keepDownloads) || (this.activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(this.activity.cacheService.getLocalPath(uri)).exists()))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded; otherwise any item still marked playing or streaming
                                // that is not the current track of this list is reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingSameList || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (playingSameList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file check runs.
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && ((!keepDownloads) || (this.activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(this.activity.cacheService.getLocalPath(uri)).exists()))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService localAudioCacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean changed = (Boolean) paramObject;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the playlist manager's results and swaps the on-screen list to the manager's
     * current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it asks whether the service had no list
                // or held the old on-screen one; only then is the service handed the new list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap so the new list keeps the old mode, while repeat
                // is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio191012_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded list is saved straight back.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // If this list is paused in the service, the blinking time display is
                    // restarted to match.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without the save because the expand request
                // already asked for one; the refresh progress is collapsed whether or not a list
                // arrived.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio191012_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev622020.app682037.Radio191012.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks; only ERROR_EXPANDING acts, by collapsing the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service plays this list,
     * so broadcasts about other lists leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, shows the pause button, stops the blink
                        // and rewinds the time display to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped rewinds the display, shows play, stops the blink and blanks the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the adapter can mark the
                    // current track's new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar is updated only if it has been found; the time text is
                        // updated either way, with 0 as the default position.
                        int pos = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. A non-empty one arriving while
                    // stopped becomes "" unless the title already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line.
                    String message = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }
}
