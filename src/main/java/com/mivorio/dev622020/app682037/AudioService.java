/*
 * The app's player, both bound and started. Commands arrive as action intents in onStartCommand
 * and as direct calls through the binder. Playing a track ends in load, which swaps in a new
 * MediaPlayer and prepares it asynchronously. Pausing, resuming and stopping change the existing
 * player instead. Every change to playbackState goes through setPlaybackState, so listeners get a
 * STATE_CHANGED broadcast. MediaPlayer callbacks and focus changes feed back into the same
 * handlers, and a main-looper Handler broadcasts the position each second while a track plays.
 */
package com.mivorio.dev622020.app682037;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's player. Screens bind it, hand it their playlist with setPlaylist and drive it with
 * the action intents; it plays the list's tracks with a MediaPlayer and reports what it does
 * through the broadcast.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player is held. Preparing means a player exists but has not started yet.
     * Paused means the player is kept but halted.
     */
    public static enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Starts at NoFocusNoDuck and returns to it on a user pause or a stop. startPlayer asks for
     * focus whenever the state is not Focused.
     */
    public static enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String ACTION_START = "com.mivorio.dev622020.app682037.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev622020.app682037.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev622020.app682037.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev622020.app682037.audio.action.STOP";
    private static final String ACTION_SKIP = "com.mivorio.dev622020.app682037.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.mivorio.dev622020.app682037.audio.action.REWIND";
    private static final String ACTION_URL = "com.mivorio.dev622020.app682037.audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev622020.app682037.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev622020.app682037.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev622020.app682037.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev622020.app682037.extra.PLAYER_TYPE";

    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev622020.app682037.audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The player abstraction over the MediaPlayer of one track. Live streams cannot seek.
     */
    public static class AudioPlayer {
        public static enum Capability { SEEK_TO }

        private final MediaPlayer mediaPlayer;
        /**
         * False for live streams and bare URLs, so reset loads them again instead of seeking.
         */
        private final boolean seekable;
        /**
         * getPosition, resume and reset read this flag, since a MediaPlayer must be prepared
         * before it can report a position, start or seek.
         */
        private boolean prepared;

        AudioPlayer( MediaPlayer mediaPlayer, boolean seekable ) {
            this.mediaPlayer = mediaPlayer;
            this.seekable = seekable;
        }

        public boolean supports( Capability capability ) {
            return capability == Capability.SEEK_TO && seekable;
        }

        public void seekTo( int milliseconds ) {
            mediaPlayer.seekTo( milliseconds );
        }
    }

    /**
     * Asks the system for audio focus and follows its changes: a loss pauses playback, a loss
     * that allows ducking lowers the volume until focus comes back.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * May be null. Both methods then do nothing, and requestFocus reports false.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );

        public boolean requestFocus( int durationHint ) {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts; any other answer returns false.
            return audioManager != null && audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC,
                    durationHint ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            if ( audioManager != null ) {
                audioManager.abandonAudioFocus( this );
            }
        }

        @Override
        public void onAudioFocusChange( int focusChange ) {
            // The ducking loss is tested first because its code is negative too. Other negative
            // codes are losses and pause through handlePauseIfPlaying without abandoning focus. A
            // gain restores full volume but does not resume a paused track.
            if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ) {
                focusState = FocusState.NoFocusCanDuck;
            } else if ( focusChange < 0 ) {
                focusState = FocusState.NoFocusNoDuck;
                handlePauseIfPlaying();
            } else {
                focusState = FocusState.Focused;
            }
            applyVolume();
        }
    }

    /**
     * Taken from ACTION_START, bind and play intents, keeping its value when the extra is absent.
     * The code here only echoes it in STATE_CHANGED broadcasts.
     */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    /**
     * When set, setPlaylist starts the list's current track at once.
     */
    private boolean autoStart;
    /** The playlist item loaded into the player; null when stopped or playing a bare URL. */
    private AudioItem loadedItem;
    /** The data source loaded into the player. */
    private String source;
    /**
     * Set by load for network URIs that are not assets, and cleared by handleStop.
     */
    private boolean streaming;
    /**
     * Tells onPrepared whether to start. handlePause clears it, so a pause during preparation
     * keeps the track halted once it is ready.
     */
    private boolean startWhenPrepared;
    private String nowPlayingText = "";
    /**
     * Tied to the main looper, so the position ticks run on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );

    // Sends the position each second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The state check ends the loop by itself: once the service is paused or stopped, the
            // runnable stops reposting. handlePause and releasePlayer also remove it directly.
            if ( playbackState == PlaybackState.Playing && player != null ) {
                broadcastPosition();
                handler.postDelayed( this, 1000L );
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before onSetup so the helper already exists when that hook runs.
        focusHelper = new AudioFocusHelper();
        onSetup();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        if ( intent != null ) {
            playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
        }
        // A new binder for each bind, holding this service.
        return new ServiceBinder<>( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_START.equals( action ) ) {
                playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
            } else if ( ACTION_PLAY.equals( action ) ) {
                handlePlay( intent );
            } else if ( ACTION_PAUSE.equals( action ) ) {
                handlePause( true );
            } else if ( ACTION_SKIP.equals( action ) ) {
                handleSkip();
            } else if ( ACTION_STOP.equals( action ) ) {
                handleStop();
            } else if ( ACTION_REWIND.equals( action ) ) {
                handleRewind();
            } else if ( ACTION_URL.equals( action ) ) {
                handleUrlChange( intent );
            } else if ( ACTION_PAUSE_IF_PLAYING.equals( action ) ) {
                handlePauseIfPlaying();
            } else if ( ACTION_PLAY_IF_PAUSED.equals( action ) ) {
                handlePlayIfPaused( intent );
            }
        }
        // Not sticky: if the process is killed, the system will not recreate the service to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.abandonFocus();
        cancelNotification();
        onCleanup();
        super.onDestroy();
    }

    // ---- hooks for subclasses

    protected void onSetup() {
    }

    /**
     * Called from load once the new player is in place, with the previous source, which may be
     * null.
     */
    protected void onSourceChanged( String oldSource ) {
    }

    /**
     * Called from onPrepared with the title and mp.getDuration(), which MediaPlayer reports as -1
     * when the length is unknown, as with live streams.
     */
    protected void onTrackLoaded( String title, long duration ) {
    }

    /**
     * Runs at the start of reset, before it seeks or loads again.
     */
    protected void onReset() {
    }

    /**
     * Runs after each player release, including the one at the start of every load.
     */
    protected void onRelease() {
    }

    protected void onCleanup() {
    }

    // ---- actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Next and previous use the same intents as skip and rewind.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Plays the track at extra TRACK_INDEX. The track already loaded goes on (or resumes when
     * paused); without an index a paused track resumes and a stopped service starts the list's
     * current track.
     */
    void handlePlay( Intent intent ) {
        playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
        // Example: with track 2 loaded and paused, an intent with index 2 falls through and
        // resumes, while index 3 loads track 3. Without an index, -1 fails isValidIndex. A Stopped
        // service then plays the current track, resetting an invalid index to 0, and a Playing one
        // is left alone.
        int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            playlist.setCurrentIndex( index );
            // A different track, or any track while Stopped, needs a fresh load; the same track
            // keeps its player.
            if ( playbackState == PlaybackState.Stopped || !AudioItem.areSame( item, loadedItem ) ) {
                load( item, item.uri );
                return;
            }
        } else if ( playbackState == PlaybackState.Stopped ) {
            if ( playlist != null ) {
                if ( !playlist.isValidIndex( playlist.getCurrentIndex() ) ) {
                    playlist.setCurrentIndex( 0 );
                }
                playCurrent();
            }
            return;
        }
        if ( playbackState == PlaybackState.Paused ) {
            resume();
        }
    }

    /**
     * Pauses a playing or preparing track. A pause the user asks for also gives up audio focus;
     * a passing one keeps it, so that the track can resume.
     */
    void handlePause( boolean releaseFocus ) {
        if ( playbackState == PlaybackState.Playing ) {
            player.mediaPlayer.pause();
            handler.removeCallbacks( positionUpdater );
        } else if ( playbackState == PlaybackState.Preparing ) {
            startWhenPrepared = false;
        } else {
            // Stopped or already Paused: nothing changes and no broadcast is sent.
            return;
        }
        if ( releaseFocus ) {
            focusHelper.abandonFocus();
            focusState = FocusState.NoFocusNoDuck;
        }
        setPlaybackState( PlaybackState.Paused );
        // The notification stays up, now showing the title without the playing suffix.
        updateNotification( getTrackTitle() );
    }

    void handleSkip() {
        // MANUAL tells the playlist the user asked for the move, whereas onCompletion passes
        // TRACK_ENDED.
        if ( playlist != null && playlist.advance( Playlist.AdvanceReason.MANUAL ) ) {
            moveToCurrent();
        }
    }

    void handleRewind() {
        if ( playlist != null && playlist.previous() ) {
            moveToCurrent();
        }
    }

    void handleStop() {
        // The STATE_CHANGED broadcast comes after loadedItem is cleared, so its CURRENT_ITEM is
        // the list's current track. stopSelf ends the started service; while a screen is still
        // bound, the service stays alive until that screen unbinds.
        releasePlayer();
        loadedItem = null;
        source = null;
        streaming = false;
        nowPlayingText = "";
        focusHelper.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        cancelNotification();
        setPlaybackState( PlaybackState.Stopped );
        broadcastNowPlayingText();
        stopSelf();
    }

    /** Plays the intent's data uri, outside the playlist. */
    void handleUrlChange( Intent intent ) {
        String url = intent.getDataString();
        if ( url != null && url.length() > 0 ) {
            // With item null the URL is treated as a live stream and cannot seek. It counts as
            // streaming when its scheme is http, https or rtsp.
            load( null, url );
        }
    }

    void handlePauseIfPlaying() {
        if ( playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing ) {
            // Passing false keeps audio focus. Both focus losses and PAUSE_IF_PLAYING come here.
            handlePause( false );
        }
    }

    void handlePlayIfPaused( Intent intent ) {
        // Only a paused player reacts; a playing or stopped one ignores this intent.
        if ( playbackState == PlaybackState.Paused ) {
            handlePlay( intent );
        }
    }

    // ---- playback

    @Override
    public void onPrepared( MediaPlayer mp ) {
        // The hook runs even when the track is to stay held. With startWhenPrepared false, after a
        // pause during preparation, the state stays Paused and resume starts the ready player
        // later.
        onTrackLoaded( getTrackTitle(), mp.getDuration() );
        if ( startWhenPrepared ) {
            setPlaybackState( PlaybackState.Playing );
            updateNotification( getTrackTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );
            startPlayer();
        }
    }

    /** A finished track moves the list on, honouring repeat and shuffle; at its end playback stops. */
    @Override
    public void onCompletion( MediaPlayer mp ) {
        // A bare URL has no next track, so its end stops the service.
        if ( playlist == null || loadedItem == null ) {
            handleStop();
            return;
        }
        // When advance returns false the list is done, and handleStop ends playback and the
        // service.
        if ( playlist.advance( Playlist.AdvanceReason.TRACK_ENDED ) ) {
            playCurrent();
        } else {
            handleStop();
        }
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        // The title is read before handleStop clears loadedItem and source, which would leave it
        // empty. Returning true tells MediaPlayer the error is handled, so onCompletion does not
        // follow it.
        String title = getTrackTitle();
        handleStop();
        broadcastError( title + " (" + what + ", " + extra + ")" );
        return true;
    }

    /** Starts the prepared player, asking for audio focus first. */
    void startPlayer() {
        refreshStatus();
        // Volume is set before start, so a ducked state applies from the beginning.
        applyVolume();
        player.mediaPlayer.start();
        // The updater is removed before it is posted, so repeated starts never run two loops.
        handler.removeCallbacks( positionUpdater );
        handler.post( positionUpdater );
    }

    /** Asks for audio focus while the service does not hold it. */
    void refreshStatus() {
        // Playback starts even when focus is refused. focusState then stays unfocused and the
        // track plays at full volume.
        if ( focusState != FocusState.Focused && focusHelper != null
                && focusHelper.requestFocus( AudioManager.AUDIOFOCUS_GAIN ) ) {
            focusState = FocusState.Focused;
        }
    }

    /** The notification's priority. */
    int getPriority() {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    /** The level of the notification's icon. */
    int getLevel() {
        return 0;
    }

    void setPlaybackState( PlaybackState state ) {
        // Every call broadcasts, even when the state is unchanged. CURRENT_ITEM is whatever
        // getCurrentItem returns at this moment, possibly null.
        playbackState = state;
        Intent intent = new Intent( "com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev622020.app682037.extra.STATE", state.name() );
        intent.putExtra( EXTRA_PLAYER_TYPE, playerType );
        intent.putExtra( "com.mivorio.dev622020.app682037.extra.CURRENT_ITEM", getCurrentItem() );
        sendBroadcast( intent );
    }

    void updateNotification( String text ) {
        NotificationManager manager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        if ( manager == null ) {
            return;
        }
        // Notification channels exist from API 26 on. The channel is created once, with low
        // importance so the notice makes no sound.
        if ( Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel( NOTIFICATION_CHANNEL ) == null ) {
            manager.createNotificationChannel( new NotificationChannel( NOTIFICATION_CHANNEL,
                    getString( R.string.app_name ), NotificationManager.IMPORTANCE_LOW ) );
        }
        // The same id every time, so each call replaces the single notice. Marked ongoing, so the
        // user cannot swipe it away.
        manager.notify( NOTIFICATION_ID, new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL )
                .setSmallIcon( android.R.drawable.ic_media_play, getLevel() )
                .setContentTitle( getString( R.string.app_name ) )
                .setContentText( text )
                .setPriority( getPriority() )
                .setOngoing( true )
                .build() );
    }

    String getTrackTitle() {
        // Falls back to the source when the track has no title, so a bare URL shows its address.
        // Empty when nothing is loaded.
        if ( loadedItem != null && loadedItem.title != null && loadedItem.title.length() > 0 ) {
            return loadedItem.title;
        }
        return source != null ? source : "";
    }

    // ---- public API

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a list over without starting it, unless autostart is set. */
    public void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
        // Only a valid current index starts playback. Otherwise the list is just stored, and any
        // player already running carries on.
        if ( autoStart && playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) ) {
            playCurrent();
        }
    }

    public void setAutoStart( boolean autoStart ) {
        this.autoStart = autoStart;
    }

    /** The track loaded into the player, else the list's current track. */
    public AudioItem getCurrentItem() {
        // While a bare URL plays, loadedItem is null and this reports the list's current track
        // instead.
        if ( loadedItem != null ) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Playback position in ms, -1 when unknown. */
    public int getPosition() {
        if ( player != null && player.prepared ) {
            return player.mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the player reads from the network. */
    public boolean isStreaming() {
        // streaming is not cleared on pause, so a paused network track still counts as streaming.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return playbackState != PlaybackState.Stopped && player != null;
    }

    /** Restarts the current track from its start. */
    public void reset() {
        onReset();
        // Seeking needs a prepared player on a seekable source. A live stream or a player still
        // preparing is loaded again from source, which restarts it. When Stopped, reset only runs
        // the hook.
        if ( player != null && player.prepared && player.supports( AudioPlayer.Capability.SEEK_TO ) ) {
            player.seekTo( 0 );
            broadcastPosition();
        } else if ( playbackState != PlaybackState.Stopped && source != null ) {
            load( loadedItem, source );
        }
    }

    public void setRepeatMode( Playlist.RepeatMode repeatMode ) {
        if ( playlist != null ) {
            // Without a playlist the mode is dropped, not kept for the next list.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- internals

    private void playCurrent() {
        // Callers make sure playlist is non-null first. When getItem gives null, nothing is loaded
        // and the state stays as it was.
        AudioItem item = playlist.getItem( playlist.getCurrentIndex() );
        if ( item != null ) {
            load( item, item.uri );
        }
    }

    // After next/previous moved the list: a running player goes on with the new current track; a
    // stopped one only reports the move. At either end of the list nothing moves.
    private void moveToCurrent() {
        if ( playbackState != PlaybackState.Stopped ) {
            playCurrent();
        } else {
            // A stopped service still announces the move, then repeats Stopped so that listeners
            // read the new CURRENT_ITEM.
            broadcast( "com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED" );
            setPlaybackState( PlaybackState.Stopped );
        }
    }

    private void resume() {
        // Paused always has a player, because only handlePause sets Paused, and only from Playing
        // or Preparing. A player paused while preparing is not yet prepared, so startWhenPrepared
        // lets onPrepared start it.
        if ( player.prepared ) {
            setPlaybackState( PlaybackState.Playing );
            updateNotification( getTrackTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );
            startPlayer();
        } else {
            startWhenPrepared = true;
            setPlaybackState( PlaybackState.Preparing );
        }
    }

    /**
     * Loads a track (or, with item null, a bare url) into a new MediaPlayer and prepares it; it
     * starts once prepared. Assets open from the playlist's folder; anything else is a url or a
     * path.
     */
    private void load( AudioItem item, String uri ) {
        // Captured before the fields change, so onSourceChanged gets the previous value.
        String oldSource = source;
        // Only one MediaPlayer is held at a time: the old one is released before the new one is
        // built.
        releasePlayer();
        loadedItem = item;
        source = uri;
        // Examples: a bare URL counts as live, so reset loads it again rather than seeking. An
        // http REMOTE_FILE is seekable and streaming. An ASSET is seekable and never streaming.
        boolean liveStream = item == null || item.type.isLiveStream();
        streaming = ( item == null || !item.isAsset() ) && isNetworkUri( uri );
        nowPlayingText = getTrackTitle();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final AudioPlayer loadingPlayer = new AudioPlayer( mediaPlayer, !liveStream );
        // The player knows it is prepared before onPrepared (which subclasses override) runs.
        mediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp ) {
                loadingPlayer.prepared = true;
                AudioService.this.onPrepared( mp );
            }
        } );
        mediaPlayer.setOnCompletionListener( this );
        mediaPlayer.setOnErrorListener( this );
        try {
            if ( item != null && item.isAsset() ) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.length() == 0 ? uri : folder + "/" + uri );
                mediaPlayer.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength() );
                // MediaPlayer leaves closing the descriptor to the caller, and it may be closed
                // once setDataSource has returned.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource( uri );
            }
        } catch ( IOException | RuntimeException e ) {
            // The new player never became this.player, so it is released here. handleStop then
            // stops the service, and the error names the track.
            mediaPlayer.release();
            String title = getTrackTitle();
            handleStop();
            broadcastError( e.getMessage() != null ? title + ": " + e.getMessage() : title );
            return;
        }
        // The new player becomes current only after its source is set.
        player = loadingPlayer;
        startWhenPrepared = true;
        onSourceChanged( oldSource );
        broadcast( "com.mivorio.dev622020.app682037.broadcast.TRACK_CHANGED" );
        broadcastNowPlayingText();
        // The state goes to Preparing first. prepareAsync returns at once, and onPrepared follows
        // later.
        setPlaybackState( PlaybackState.Preparing );
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        handler.removeCallbacks( positionUpdater );
        if ( player != null ) {
            player.mediaPlayer.release();
            player = null;
            onRelease();
        }
    }

    private void applyVolume() {
        if ( player != null ) {
            // Ducked playback runs at 20% on both channels; every other focus state plays at full
            // volume.
            float volume = focusState == FocusState.NoFocusCanDuck ? 0.2f : 1.0f;
            player.mediaPlayer.setVolume( volume, volume );
        }
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        if ( manager != null ) {
            manager.cancel( NOTIFICATION_ID );
        }
    }

    private static boolean isNetworkUri( String uri ) {
        // The scheme is compared without regard to case. A plain path has no scheme, gives null,
        // and counts as local.
        String scheme = Uri.parse( uri ).getScheme();
        return "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme )
                || "rtsp".equalsIgnoreCase( scheme );
    }

    private void broadcastPosition() {
        Intent intent = new Intent( "com.mivorio.dev622020.app682037.broadcast.POSITION_CHANGED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The position is -1 while the player is not prepared, as getPosition returns.
        intent.putExtra( "com.mivorio.dev622020.app682037.extra.SEEK_POSITION", getPosition() );
        sendBroadcast( intent );
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent( "com.mivorio.dev622020.app682037.broadcast.NOW_PLAYING_TEXT_CHANGED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev622020.app682037.extra.NOW_PLAYING_TEXT", nowPlayingText );
        sendBroadcast( intent );
    }

    private void broadcastError( String message ) {
        Intent intent = new Intent( "com.mivorio.dev622020.app682037.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE", message );
        sendBroadcast( intent );
    }

    private void broadcast( String action ) {
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        sendBroadcast( intent );
    }
}
