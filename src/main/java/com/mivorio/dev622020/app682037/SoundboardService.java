/*
 * Audio service for the soundboard built on AudioService. It supplies its own action strings and
 * routes each start intent by action to the matching handler in the base class. Before the base
 * play handling runs, it rewinds a seekable track that is already playing. When the player
 * finishes preparing, it marks the state Playing, updates the notification and starts the player.
 * Its status refresh requests audio focus only while focus is not already held.
 */
package com.mivorio.dev622020.app682037;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected void onSetup() {

    }

    @Override
    protected void onSourceChanged( String oldSource ) {
    }

    @Override
    protected void onTrackLoaded( String title, long duration ) {
    }

    @Override
    public String getPlayAction() {
        // These action strings are the same literals that onStartCommand compares against, so
        // changing one requires changing the other.
        return "com.mivorio.dev622020.app682037.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.mivorio.dev622020.app682037.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.mivorio.dev622020.app682037.soundboard.action.STOP";
    }

    @Override
    public String getSkipAction() {
        return "com.mivorio.dev622020.app682037.soundboard.action.SKIP";
    }

    @Override
    public String getRewindAction() {
        return "com.mivorio.dev622020.app682037.soundboard.action.REWIND";
    }

    @Override
    protected void onReset() {

    }

    @Override
    protected void onRelease() {

    }

    @Override
    protected void onCleanup() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>( this );
    }

    @Override
    void refreshStatus() {
        // Focus is requested only when not already Focused. A refused request leaves focusState
        // unchanged, so a later refresh tries again.
        if ( super.focusState != AudioService.FocusState.Focused ) {
            if ( super.focusHelper != null ) {
                if ( super.focusHelper.requestFocus(3) ) {
                    super.focusState = AudioService.FocusState.Focused;
                }
            }
        }
    }

    @Override
    int getPriority() {
        return 1;
    }

    @Override
    int getLevel() {
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State is set to Playing and the notification shows the title with the playing label
        // before startPlayer is called.
        super.setPlaybackState( AudioService.PlaybackState.Playing );
        updateNotification(getTrackTitle() + " (" + getString( R.string.audio_notification_playing ) + ")");

        startPlayer();
    }

    @Override
    final void handlePlay( Intent intent ) {
        // if a seekable track is already playing, just seek back to its start
        if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            // Because the seek comes first, the base handlePlay runs against a player already at
            // position 0.
            player.seekTo(0);
        }

        super.handlePlay(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The service is starting, due to a call to startService()
        if (intent != null) {
            // A null intent skips all handling. An action matching none of the literals below does
            // nothing.
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app682037.soundboard.action.PLAY".equals(action)) {
                handlePlay( intent );
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.URL".equals(action)) {
                handleUrlChange(intent);
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlaying();
            } else if ("com.mivorio.dev622020.app682037.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handlePlayIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }
}
