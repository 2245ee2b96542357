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
import android.content.res.AssetManager;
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

public class Radio191007 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean defaultFlag = true;
    /**
     * One helper instance shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityNavigationHelper sharedHelper = new MivorioActivity.ActivityNavigationHelper();

    /**
     * Accent colour used for the share fallback text; -1 means not yet resolved, and onCreate
     * fills it from ColorUtils.getAccentColor.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Colour applied to the control icons and time texts; applyToolbarColor replaces it from the
     * toolbar theme or from the text colour it is passed.
     */
    private int toolbarColorValue = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored and compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * Permission request waiting for an answer: the code is 1 (ringtone), 2 (notification) or 3
     * (alarm) and the type is the playlist index of the track; -1 in either means nothing is
     * pending, and every outcome of the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set before bindService is called so that onStart does not bind a second
     * time while a connection is still pending; serviceBound only becomes true in
     * onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on; with the values here only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Remembers that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
     * is false.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, updateList or the playback connection starts track 0 once both a playlist and the
     * service exist; onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and cancel clear it,
     * and it is saved so a recreated screen reloads the playlist without the 24 hour age limit.
     */
    boolean showingTrackInfo;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AudioService audioService;

    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one cache sync runs: refreshCache only starts a task while this is null, and onStop
     * cancels it and sets it back to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track whose info is being looked up behind dialog 3; onPrepareDialog reads it to start the
     * lookup, and it is parcelled into the saved state so the lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelling dialog 3 or destroying the screen cancels it through this
     * reference.
     */
    Cancelable infoTask;
    /**
     * A uri that hasNewHtml treats as already seen, so a live stream with this uri skips the
     * Shoutcast lookup and shows empty info; it is volatile because it can be read off the UI
     * thread, and it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by dialog 2 and its vertical scroll offset; all of these are saved in
     * onSaveInstanceState and restored in onCreate under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlaybackTimer playlistTask;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it, which alternates the
     * time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main looper and runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Background pass that reconciles the cache service's records with the playlist and with the
     * player's current state, returning a Boolean that says whether any record changed. The radio
     * field must be set before execute, which refreshCache does. Because the loops read
     * radio.playlist and the services from a worker thread, they check isCancelled on every item
     * so that the cancel in onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191007 radio;

        @Override
        protected final Object doInBackground(Object[] ignoredParams) {
            boolean changed;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both preferences are read once per pass, so a change made while the task runs
                // takes effect only on the next pass.
                final boolean deleteUnused = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                // Copied into a local so the service cannot change under the loop if the field is
                // reassigned on the UI thread.
                final AudioService localService = radio.audioService;
                if (localService != null) {
                    AudioItem currentItem;
                    // Service state only counts when the service plays this same playlist.
                    // Otherwise the comparison is made against AudioItem.empty().
                    final boolean sameList = radio.playlist.isSamePlaylist(localService.getPlaylist());
                    if (sameList) {
                        currentItem = localService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    changed = false;
                    int nTracks = radio.playlist.size();
                    // The loop visits each playlist index once and ends early when cancelled; null
                    // items and urls the cache has no record of are skipped.
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A record marked as downloaded keeps that mark only when caching
                                // is enabled and the file is really on disk. For example, with
                                // caching disabled every downloaded mark is cleared, and with it
                                // enabled a record whose local file was deleted is cleared too.
                                if (cacheItem.downloaded) {
                                    boolean isPlaying = deleteUnused && radio.isCached(url);
                                    if (!isPlaying) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream; a live-stream
                                // entry stays queued.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri,false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets its mark from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; when the
                            // player is stopped this step leaves the mark as it is.
                            if (sameList && isCurrentItem) {
                                if (localService.isPlaying()) {
                                    if (localService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (localService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    changed = false;
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean isPlaying = deleteUnused && radio.isCached(url);
                                    if (!isPlaying) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService cache = radio.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the whole list is redrawn only when the pass changed
            // something and was not cancelled, so an unchanged pass costs no redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track by wrapping a description in the listening_to string. With
     * a title, any non-empty album, artist and year follow in parentheses, joined by ", " in that
     * order; for example title "Song", album "A", no artist and year "1999" give "Song (A, 1999)".
     * If the item shows its url, the uri is appended after a space. Without a title the uri alone
     * is used and the metadata and url suffix are skipped; with neither, or a null item, an empty
     * description is wrapped.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        String val = getString(R.string.listening_to, title);
        return val;
    }

    /**
     * Final step before setting a track as a system sound: code 1, 2 or 3 chooses ringtone,
     * notification or alarm, and type is the track's playlist index. Both are stored first so
     * onRequestPermissionsResult, or the rationale dialog, can still find the track after the
     * asynchronous permission round trip. When storage write permission is already granted,
     * setAsSound runs at once and the pending values are cleared.
     */
    private void setTypeWithPermission(int code, int type) {
        pendingRequestCode = code;
        pendingType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog explains the request
            // first; only its OK button asks for the permission, using the stored code, while the
            // cancel button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface unusedDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio191007.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unusedDialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but the pending values are still cleared below.
            switch (code) {
                case 1: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.LOAD", null, this, Radio191007_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191007_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending lookup, so a recreated activity does not restart it.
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
     * Shows looked-up info for a track in dialog 2. The pending lookup is cleared at once, and the
     * dialog work is posted to the main-thread handler, so a caller on another thread never
     * touches views. With a null or empty result only the item title is shown; otherwise the
     * stream's song title is appended after a blank line and an online or offline status line plus
     * listener and bitrate lines fill the Shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog appears, so
                    // showDialog(3) later builds a fresh progress dialog.
                    removeDialog(3);
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Counts come straight from the result and are formatted into resource
                        // strings; the current listener line also carries the unique count, and
                        // any non-zero online value counts as online.
                        int current = result.currentListeners;
                        int peak = result.peakListeners;
                        int unique = result.uniqueListeners;
                        int max = result.maxListeners;
                        int bitRate = result.bitrate;
                        String online;
                        String currentListeners;
                        String peakListeners;
                        String maxListeners;
                        String bitRateInfo;
                        if ((result.online != 0)) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        currentListeners = getString(R.string.metadata_current_listeners, current, unique);
                        peakListeners = getString(R.string.metadata_peak_listeners, peak);
                        maxListeners = getString(R.string.metadata_max_listeners, max);
                        bitRateInfo = getString(R.string.metadata_bitrate, bitRate);
                        StringBuilder builder = new StringBuilder()
                                .append(online)
                                .append(separator)
                                .append(currentListeners).append(separator)
                                .append(peakListeners).append(separator)
                                .append(maxListeners).append(separator)
                                .append(bitRateInfo);
                        trackInfoShoutcast = builder.toString();
                    }
                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // rows; only title, Shoutcast text and description are filled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // If dialog 2 already exists it is reused, and onPrepareDialog refills its
                    // views from the fields set above before it shows.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies the mode to the activity's playlist and separately to the service's playlist,
     * because the two can be different objects, then stores the mode name under PLAYLIST_MODE in
     * the shared preferences file. commit writes synchronously on the UI thread. The options menu
     * passes a null message, so those changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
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
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
     * the mode name is stored under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; dismissing with back or outside the dialog goes only to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.button_ok, clickListener)
                .setNegativeButton(R.string.button_cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown alternately: pause shows only while playback is active and the
     * service is playing this screen's playlist, otherwise play shows. The buttons are looked up
     * once and cached.
     */
    private void updateControls(boolean isPlaybackActive) {
        boolean showPlaying = false;
        if (isPlaybackActive && isPlayingThisPlaylist()) {
            showPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file at the cache's
     * local path exists; it checks the disk, which is why CacheSyncTask calls it off the UI
     * thread.
     */
    private boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * Returns false for null and for the uri stored in lastBadHtml, so a stream already known to
     * give nothing is not queried again.
     */
    boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings: the stored request is kept while the
     * system screen for this package's write-settings access opens with request code 50.
     * onActivityResult then resumes the chain through setTypeWithPermission, and cancelling here
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingType = track;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface unusedDialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:" + "com.mivorio.dev622020.app682037"));
                        startActivityForResult(i, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface unusedDialog) {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service has no
        // playlist yet, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares Playlist before the playlists are compared below.
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, the new playlist
                // keeps its own index; otherwise the index is carried over only if the service
                // plays this same playlist, and any other playlist makes the method return without
                // replacing the service's playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points to the service's
                    // current item; otherwise the item is searched for in the new playlist, first
                    // as an item and then by uri. For example, if the service is at index 4 but
                    // its track now sits at index 2 of the new list, indexOf finds 2.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Toast toast = null;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing another toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Called with -1 from onCreate, which takes the colour from the toolbar theme's swatch, and
     * with the swatch text colour from onToolbarSwatchReady. toolbarTextColor starts as that
     * colour and is replaced by the theme's accent colour when a toolbar theme exists; the play,
     * pause and stop icons are tinted with SRC_IN, which keeps their shape but replaces their
     * colour, and the title and time texts get the same colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int val = ThemeUtils.getColor(ThemeUtils.getSwatch(this, toolbarTheme));
                toolbarColorValue = val;
            }
        } else {
            toolbarColorValue = textColor;
        }
        toolbarTextColor = toolbarColorValue;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int val = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarTheme), toolbarColorValue);
            toolbarTextColor = val;
        }

        final int buttonColor = toolbarColorValue;

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTitle = (TextView) findViewById(R.id.track_title);
        if (timeTitle != null) {
            timeTitle.setTextColor(toolbarColorValue);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColorValue);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound by handing it to
     * SetRingtoneService. The checks run in this order: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be a live stream, and a
     * ringtone additionally needs a phone radio. Each failed check only shows a long toast; the
     * service reports its own result through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int idx, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem track = null;
            Playlist list = playlist;
            if (list != null) {
                if (list.isValidIndex(idx)) {
                    track = list.getItem(idx);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER", list.folder);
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
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; onStop does not clear it, but the other cached
     * views are cleared there.
     */
    private void setCurrentTime(String msg) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    /**
     * Plays a playlist index: the local playlist's cursor moves first, then the item is read
     * through the adapter, so recyclerView must already exist. The service receives this playlist,
     * autostart is turned off and the play action is started with the index as TRACK_INDEX.
     */
    private void playTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setAutoStart(false);

            String action = audioService.getPlayAction();

            Class<?> cls = audioService.getClass();
            Intent playIntent = new Intent(action, null, this, cls);
            playIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi look it up again and
            // reset the title from the service.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the UI once it arrives; otherwise the UI is refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("R");
        builder.append("a");
        builder.append("d");
        builder.append("i");
        builder.append("o");
        builder.append("_");
        builder.append("e");
        builder.append("v");
        builder.append("e");
        builder.append("n");
        builder.append("t");
        return builder.toString().toLowerCase();
    }

    /**
     * Rebuilds the playlist from its resource description and asks the manager service to expand
     * it. The builder uses automatic expansion, the current shuffle mode, repeat off and this
     * class as owner, and the built playlist becomes the manager's current playlist before the
     * intent starts. The intent carries the resource ids of the file, title, description and type
     * arrays and asks for a save after expanding. The refresh progress stays on until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio191007_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio191007/radio_playlist_682037_622020_191007";

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        Playlist.ShuffleMode mode = getShuffleMode();
        builder.shuffleMode = mode;

        builder.repeatMode = Playlist.RepeatMode.OFF;

        String name = getClass().getName();
        builder.ownerClassName = name;

        Playlist playlist = builder.build();
        Radio191007_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191007_track_files);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191007_track_titles);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191007_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191007_track_types);
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191007_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list: the first call creates the adapter, later calls swap
     * the playlist into the existing adapter. The scroll position saved under listIndex by
     * savePosition is restored, defaulting to the top.
     */
    private void updateList() {
        final RecyclerView view = recyclerView;
        if (view != null) {
            RecyclerView.Adapter adapter = view.getAdapter();
            if (adapter == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191007);
                view.setAdapter(newAdapter);
            } else {
                adapter = view.getAdapter();
                PlaylistAdapter playlistAdapter = null;
                if (adapter != null) {
                    playlistAdapter = (PlaylistAdapter)adapter;
                }
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // A pending refresh starts track 0 only if the service is stopped, or is paused on
            // another playlist. The flag is cleared only when both playlist and service exist, so
            // otherwise the playback connection handles it later.
            if (needsRefresh) {
                Playlist playlist = this.playlist;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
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
     * Each added menu item uses the playlist position as its item id and the action as its group
     * id, which is how onContextItemSelected recovers both. The info entry is added only for a
     * non-null item, and the ringtone entry also needs a phone radio.
     */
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
            if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191007_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is still missing the pending request is dropped; otherwise it resumes through
     * setTypeWithPermission, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingType = -1;
            } else if (pendingRequestCode != -1 && pendingType != -1) {
                setTypeWithPermission(pendingRequestCode, pendingType);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this screen's playlist to the service and plays its
     * current index, or index 0 without a playlist. Pause and stop go to the service only.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Playlist list = playlist;
                    audioService.setPlaylist(list);

                    audioService.playerType = 3;

                    String action = audioService.getPlayAction();

                    Class<?> cls = audioService.getClass();
                    int index = 0;
                    Intent playIntent = new Intent(action, null, this, cls);
                    if (list != null) {
                        index = list.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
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
                    Playlist list = playlist;
                    list.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                    Playlist list = playlist;
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    list.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
                    case OFF: {
                        final String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    }
                    case ONE_TRACK: {
                        final String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    }
                    case ALL_TRACKS: {
                        final String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track's playlist position; an item id
     * of -1 and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need write-settings access and then storage permission; each
                // step keeps the code and index in the pending fields so the chain can resume
                // after the system dialogs return.
                case 1: {
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Shares the track description as plain text, falling back to the app name when
                // the description is empty.
                case 4: {
                    handled = true;
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    String site = ColorUtils.getAppName(this, themeColor);
                                    message = getString(R.string.listening_to, site);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Info only records the track and shows progress dialog 3; its onPrepareDialog
                // starts the actual lookup.
                case 6: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable, non-live track, with autoplay in 11
                // and without it in 12; a bound cache service is called directly, otherwise a
                // DOWNLOAD intent carries the uri and the autoplay flag to the service.
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(id);
                        if (file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(file.uri, false, true);
                            } else {
                                String cacheAction = "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD";
                                Context context = this.getApplicationContext();
                                Class<?> cacheClass = AudioCacheService.class;
                                Intent cacheIntent = new Intent(cacheAction, null, context, cacheClass);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", file.uri);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(id);
                        if (file == null || !file.isDownloadable() || file.type.isLiveStream()) {
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(file.uri,false, false);
                        } else {
                            String cacheAction = "com.mivorio.dev622020.app682037.AudioCache.action.DOWNLOAD";
                            Context context = this.getApplicationContext();
                            Class<?> cacheClass = AudioCacheService.class;
                            Intent cacheIntent = new Intent(cacheAction, null, context, cacheClass);
                            cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", file.uri);
                            cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem file = playlist.getItem(id);
                        if (file != null) {
                            audioCacheService.cancelDownload(file.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(id);
                        if (file != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(file.uri);
                            } else {
                                Context context = this.getApplicationContext();
                                String cacheAction = "com.mivorio.dev622020.app682037.AudioCache.action.DELETE";
                                Class<?> cacheClass = AudioCacheService.class;
                                Intent cacheIntent = new Intent(cacheAction, null, context, cacheClass);
                                cacheIntent.putExtra("com.mivorio.dev622020.app682037.extra.FROM_URI", file.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    handled = true;
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    handled = true;
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop the service only when the chosen row is the
                // service's current track in this same playlist; for any other row they do
                // nothing.
                case 16: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Resets the saved progress of a track to 0; if the track is the one the service
                // is on, the service is reset as well. The list redraws only when something was
                // changed.
                case 18: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean changed;
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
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
                }
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        } else {
            return handled;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int title = R.string.Radio191007_activity_title;
        setToolbarTitle(title);

        // The controls stub is replaced by the radio controls layout; setting NO_ID keeps the
        // stub's id on the inflated view, so the music_controls lookup in onToolbarSwatchReady
        // finds the inflated layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            int controlsLayout = R.layout.radio_controls;
            controls.setLayoutResource(controlsLayout);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
            int themeRes = ColorUtils.getAccentColor(this);
            themeColor = themeRes;
        }

        // restoredInfo notes that a track info dialog was shown or being fetched, which makes the
        // playlist load below ignore the age limit.
        boolean restoredInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            boolean hasItem = pendingItem != null;

            restoredInfo = showingTrackInfo || hasItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written into the title view right away so the screen
            // does not appear blank until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 when the info dialog state was restored; a
        // plain playlist is built here from the resource arrays and shown at once.
        boolean isLoading = Radio191007_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            boolean hasPlaylist = Playlist.isExpandable(this, R.array.Radio191007_track_types, R.array.Radio191007_track_files);
            playlistExpandable = hasPlaylist;

            if (hasPlaylist) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoredInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);

                config.path = "Radio191007/radio_playlist_682037_622020_191007";

                config = config.addTracks(this, R.array.Radio191007_track_files, R.array.Radio191007_track_titles, R.array.Radio191007_track_descriptions, R.array.Radio191007_track_types);

                config.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                Playlist.ShuffleMode mode = getShuffleMode();
                config.shuffleMode = mode;

                config.repeatMode = Playlist.RepeatMode.OFF;

                String name = getClass().getName();
                config.ownerClassName = name;

                playlist = config.build();

                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean hasPlaylist = Playlist.isExpandable(this, R.array.Radio191007_track_types, R.array.Radio191007_track_files);
                playlistExpandable = hasPlaylist;
                needRefreshAction = hasPlaylist;
            }
            boolean isExpanding = Radio191007_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded here.
        WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * lookup. Both closing paths of dialog 2 clear showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface unusedDialog, int button) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unusedDialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.button_ok, onClickListener).setOnCancelListener(onCancelListener).create();
                break;
            }
            case 3: {
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                int msg = R.string.getting_track_info;
                String localizedMsg = getString(msg);
                dialog1.setMessage(localizedMsg);
                dialog1.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one; without a running lookup
                // the cancel leaves everything as is.
                DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unusedDialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dialog1.setOnCancelListener(l);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        inflater.inflate(menuId, menu);

        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share item stays in the toolbar.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            int shareId = R.id.share;
            menu.removeItem(shareId);
        }

        // The refresh item is remembered for show and hide progress; a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            int refreshId = R.id.refresh;
            refreshMenuItem = null;
            menu.removeItem(refreshId);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and stops the blinker so neither touches the destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent share;
        String title;
        switch (id) {
            // Prefers the service's now-playing text unless it is the no_track placeholder, adding
            // the item's uri when the item shows its url; without a service track it describes the
            // local current item, and an empty result falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.showsUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + item1.uri;
                        }
                    }
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeTrack(playlist.getCurrentItem());
                        nowPlaying = title;
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
                title = getString(R.string.no_current_track);
                Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Class<?> audioServiceClass = audioService.getClass();
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioServiceClass);
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
            // The scroll position is saved first so updateList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            boolean optionsSelected = super.onOptionsItemSelected(item);
            handled = handled || optionsSelected;
        }
        return handled;
    }

    /**
     * Saving here keeps the scroll position and playback state when the screen is left in any way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled on every show: the title falls back to track_has_no_title, and each
     * other section (heading, divider and text) is visible only when its field is non-empty and
     * otherwise is gone.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            final View view = trackInfoView;
            if (showingTrackInfo && view != null) {
                TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        String noTitleMsg = getString(R.string.track_has_no_title);
                        titleTextView.setText(noTitleMsg);
                    }
                }

                View artistHeadingView = view.findViewById(R.id.artist_heading);
                View artistLineView = view.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = view.findViewById(R.id.album_heading);
                View albumLineView = view.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = view.findViewById(R.id.year_heading);
                View yearLineView = view.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = view.findViewById(R.id.description_heading);
                View descriptionLineView = view.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view so it runs after layout, when
                        // the content height is known; otherwise scrollTo could be clamped to 0.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable scrollRunnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollRunnable);
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item: a live stream gets a Shoutcast
            // query unless its uri equals lastBadHtml, in which case empty info is shown at once;
            // other tracks are read as assets or as files by their uri.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191007TrackLoadListener(this, item));
                        infoTask = task;
                        String url = item.uri;
                        task.execute(new String[] {url});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener fileListener = new Radio191007TrackInfoListener(this, item);
                    // Asset tracks are opened from the APK. When the playlist has a non-empty
                    // folder, the path is folder plus "/" plus url, e.g. folder "a" and url
                    // "b.mp3" give "a/b.mp3". Without a playlist, the url is used as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                StringBuilder builder = new StringBuilder().append(folder);
                                builder.append("/");
                                builder.append(path);
                                path = builder.toString();
                            }
                            final AssetManager assetManager = getAssets();
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Radio191007TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                        infoTask = fileInfoTask;
                        String path = item.uri;
                        fileInfoTask.execute(new String[] {path});
                    }
                }
            } else {
                // showDialog(3) without a pending item, e.g. after a restore with nothing running,
                // closes the progress dialog again and a toast tells so.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Radio191007ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTypeWithPermission; an empty result array, which a cancelled
     * request gives, or a denial sets nothing. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] unusedPermissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                int track = pendingType;
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                int track = pendingType;
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                int track = pendingType;
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, unusedPermissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Coming back to a stopped screen re-runs the playlist step the manager reached: an expanded
     * playlist is expanded again and a saved one is reloaded with the 24 hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191007_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The scroll offset is read from the live
     * dialog view only while dialog 2 is showing; otherwise the key is left out and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        String lastBadHtml = this.lastBadHtml;
        outState.putString("LastBad7Html", lastBadHtml);

        boolean showingTrackInfo = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View trackInfoView = this.trackInfoView;
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    int scrollY = v.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        String title = trackInfoTitle;
        outState.putString("TrackInfoTitle", title);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        boolean startProgressWhenReady = this.startProgressWhenReady;
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        String text = statusText;
        outState.putString("StatusText", text);
    }

    /**
     * Reads the play mode, binds the playback service with the START action unless a bind is
     * already done or in progress, binds the cache service and registers the three receivers. Each
     * receiver is registered only while its field is null, and onStop unregisters and nulls it, so
     * registrations stay balanced. updatePlaybackUi does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerType playMode = PodcastPreferences.getPlayMode(this);
        playerType = playMode;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev622020.app682037.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, cancels the cache
     * sync, unbinds both services and unregisters the receivers. The cached title view and seek
     * bar are dropped so they are looked up again after restart, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio191007_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            ServiceConnection connection = playbackConnection;
            unbindService(connection);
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
        hideRefreshProgress();
    }

    /**
     * True only when the service exists and this screen's playlist is the same playlist the
     * service holds; every UI update from the service is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        AudioService service = this.audioService;
        if (service != null) {
            Playlist currentPlaylist = service.getPlaylist();
            result = playlist != null && playlist.isSamePlaylist(currentPlaylist);
        }
        return result;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasWriteSettings = Settings.System.canWrite(this);
            canWrite = hasWriteSettings;
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager
     * is treated as a phone device.
     */
    private boolean hasPhoneService() {
        boolean phoneAvailable = true;
        int phoneType = 0;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Progress is shown by expanding the refresh item's action view; before the menu exists the
     * request is only flagged for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reacts to the playlist manager service's results on the UI thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlayer;
            if ("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service receives the new playlist
                // when it has none or holds the same playlist as the old one, and any other
                // playlist it plays is left alone.
                updatePlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // A loaded playlist always starts with repeat off and keeps the shuffle mode in
                // effect before the load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio191007_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    updateList();

                    // The adopted playlist is saved back through the manager right after loading.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        boolean playing = isPlayingThisPlaylist();
                        // A service paused on this playlist resumes blinking the elapsed time, as
                        // the playback connection does.
                        if (playing && audioService.getState() == AudioService.PlaybackState.Paused) {
                            RepeatingTask task = blinker;
                            if (task != null) {
                                task.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built by expanding the resources instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updatePlayer = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio191007_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updateList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else {
                // Only ERROR_EXPANDING hides the refresh progress; the other error statuses and
                // PLAYLIST_SAVED change nothing on screen.
                if ("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                hideRefreshProgress();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes title, elapsed time and buttons only when the service plays this playlist. The
     * title is set only when the cached title view is null, which happens on first use, after
     * playTrack and after onStop. A position of -1 shows as 0:00, and while playing
     * progressUpdater is scheduled to run after 1000 ms.
     */
    private void updatePlaybackUi() {
        AudioService service = this.audioService;
        if (service != null) {
            if (isPlayingThisPlaylist()) {
                if (service.hasTrack()) {
                    if (trackTitleView == null) {
                        String title = service.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentTime = service.getPosition();
                    if (currentTime != -1) {
                        String currentTimeString = TimeFormatter.format(currentTime);
                        setCurrentTime(currentTimeString);
                    } else {
                        String empty = "0:00";
                        setCurrentTime(empty);
                    }

                    boolean isPlaying = service.isPlaying();
                    if (isPlaying) {
                        TextView textView = timeCurrentView;
                        if (textView != null) {
                            textView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    String empty = "0:00";
                    setCurrentTime(empty);
                }

                boolean isPlaying = service.isPlaying();
                updateControls(isPlaying);
            }
        }
    }

    /**
     * Both ringtone result broadcasts are received and consumed without any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev622020.app682037.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the screen, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by enum name and must be one of the PlaybackState
                    // names.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    String emptyText;
                    switch (playbackState) {
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            // Any active state stops the blinker and forces the time visible,
                            // since blinking may have left it invisible.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            emptyText = "0:00";
                            setCurrentTime(emptyText);
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            emptyText = "0:00";
                            setCurrentTime(emptyText);
                            updateControls(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it is missing or already shows
                            // the no_track placeholder.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is in the same units as the player position; it moves the
                    // seek bar when one is cached and always updates the time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app682037.extra.SEEK_POSITION", 0);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTime(text);
                    }
                } else if ("com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track placeholder; while stopped, a new
                    // text is blanked unless the title shows the placeholder.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev622020.app682037.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        // Each tick applies the current visibility and then flips it, so successive ticks
        // alternate the time text between visible and invisible; start and stop are called from
        // the paused and active states.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                boolean visible;
                visible = blinkVisible;
                boolean nextVisible;
                if (visible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                nextVisible = !blinkVisible;
                blinkVisible = nextVisible;
            }
        }
    });

    /**
     * The cache file name is set before refreshCache so the sync uses this screen's own cache
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            String cacheFileName = "Radio191007_cache.dat";
            audioCacheService.setCacheFile(cacheFileName);
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask  = null;
        }
    };

    /**
     * When the playback service connects, the UI is refreshed and a paused track of this playlist
     * starts blinking. If the service already holds a non-empty copy of this playlist, the
     * activity adopts that object so both share one cursor and state; if the service holds no
     * playlist or an empty one, it receives the local playlist instead, with autostart off. A
     * pending refresh then plays track 0, and refreshCache runs because the service may have been
     * the last one missing.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                AudioService service = audioService;
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once both services are connected, brings the cache records in line with the player.
     */
    private void refreshCache() {
        // Starts only when both services are bound and no sync is already running; the task gets
        // this activity through its radio field before executing.
        if (audioService != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.radio = this;
            cacheTask.execute();
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing and stops rescheduling as soon as it is
     * not; the seek bar, when cached, follows the position, and a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(position);
                        String empty = "0:00";
                        setCurrentTime(empty);
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = service.getPosition();
                    if (position != -1) {
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        String empty = "0:00";
                        setCurrentTime(empty);
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager service reads the playlist from its static current playlist, so that is set
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev622020.app682037.Radio191007.PlaylistManager.action.SAVE", null, this, Radio191007_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191007_playlist.json");
        Radio191007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, together with the
     * playlist's playback state and current index, in this activity's private preferences;
     * updateList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text colour is always
     * applied to the icons and time texts.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                int color = toolbarColor;
                layout.setBackgroundColor(color);
            }
        }
        applyToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
