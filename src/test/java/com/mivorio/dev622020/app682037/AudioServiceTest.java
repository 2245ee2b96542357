/*
 * Drives AudioService inside Robolectric by passing intents straight to onStartCommand and then
 * idling the main looper, so queued work finishes before each check. The tests then read the
 * service's state getters and the broadcasts it sent. Every test starts from the same three-track
 * playlist of URL entries and a fixed fake media duration, so looper time can be advanced to reach
 * position updates and track ends. The soundboard test replaces the service field, and the play
 * and send helpers act on whichever service that field holds.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; the helpers and assertions
     * append the suffix.
     */
    private static final String P = "com.mivorio.dev622020.app682037.";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 180000 ms duration with no preparation delay, so a track
        // ends once 180 seconds of looper time pass; the repeat test idles 181 seconds to cross
        // that end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The four parallel arrays are URIs, titles, descriptions and types; every entry is of
        // type url, which is why isStreaming holds after play.
        playlist = new Playlist.PlaylistExpander("list", "Radio/list").expand(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"url", "url", "url"}).build();
        service.setPlaylist(playlist);
        // The broadcast test expects this same value back in the PLAYER_TYPE extra.
        service.playerType = 3;
    }

    private void play(int index) {
        // The index extra selects the track, while send without it makes play resume. Idling the
        // looper afterwards runs whatever the service posted, so the state is settled before any
        // assertion.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches newest first, so an action broadcast several times yields its latest intent, and
     * asserts that each match carries the default category. Returns null when nothing matches, and
     * the callers then fail on the dereference.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(sent.get(i).getAction())) {
                assertTrue(sent.get(i).hasCategory(Intent.CATEGORY_DEFAULT));
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void playActionPlaysTrackAndBroadcasts() {
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(3, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        AudioItem item = state.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("http://localhost/b.mp3", item.uri);
        assertEquals("B", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // Two seconds of looper time after the start must produce a position broadcast of 2000 ms,
        // matching the elapsed playback.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2000, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseResumesAndStopEnds() {
        play(0);
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", lastBroadcast("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        // Play without an index resumes the paused track.
        send(service.getPlayAction());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // A stopped service reports position -1, not 0.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Stopping also clears the now-playing text to an empty string.
        assertEquals("", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextAndPreviousPlayNeighbours() {
        play(0);
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(service.getPreviousAction());
        assertEquals("A", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // Idling past the 180 s end under ONE_TRACK restarts track 2. The index stays 2 and the
        // position returns to under 2000 ms.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() < 2000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is about 1 s into its replay, so another 180 s ends it, and ALL_TRACKS wraps to
        // index 0.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("A", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With repeat OFF, the end of the last track stops the service instead of moving on.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void soundboardPlayOnPlayingTrackStartsItAgain() {
        // Replaces the field, so play and send now target the soundboard service; playerType is
        // not set on it.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist);
        play(0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(5000, service.getPosition());

        // A second play on the same index restarts at 0 instead of continuing from 5000.
        play(0);
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
