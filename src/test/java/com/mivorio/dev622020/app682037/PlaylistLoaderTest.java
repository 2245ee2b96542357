/*
 * Round-trips a Playlist through PlaylistLoader's save and load on app-private files, and checks
 * that a missing file throws FileNotFoundException. It also checks that
 * Radio191003_PlaylistManager accepts a saved list only when the file is recent enough. The
 * manager test reads the manager's static current playlist and status, clearing the playlist first
 * so leftover state cannot satisfy it.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackAsJson() throws Exception {
        Playlist p = new Playlist.PlaylistExpander("list", "Radio/list").expand(
                new String[] {"http://localhost/live", "a.mp3"}, new String[] {"Live", "A"},
                new String[] {"desc", null}, new String[] {"live", "asset"}).build();
        // Fields set after build, so the round trip also covers source type and current index.
        p.sourceType = "remote";
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).save(context, "list.json");

        // A loader created without a playlist reads one, and getPlaylist returns what load parsed.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        // The loaded timestamp must fall within a minute of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertTrue(loaded.matches(p));
        assertEquals("desc", loaded.getItem(0).description);
        // A null description survives as null, not as an empty string.
        assertNull(loaded.getItem(1).description);
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("remote", loaded.sourceType);
        // The folder comes back as the expander's second argument.
        assertEquals("Radio/list", loaded.folder);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(context, "none.json");
    }

    @Test
    public void managerLoadsOnlyAFileYoungerThanMaxAge() throws Exception {
        Playlist p = PlaylistTest.playlist(2);
        new Playlist.PlaylistLoader(p).save(context, "Radio191003_playlist.json");
        Intent load = new Intent("com.mivorio.dev622020.app682037.Radio191003.PlaylistManager.action.LOAD")
                .putExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.FILENAME", "Radio191003_playlist.json");
        // Clears the static playlist so the stale case has to leave it null on its own.
        Radio191003_PlaylistManager.setCurrentPlaylist(null);

        // Two days old (2 × 86400000 ms): the manager reports STALE, keeps no playlist and
        // broadcasts PLAYLIST_NOT_LOADED.
        context.getFileStreamPath("Radio191003_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Robolectric.buildIntentService(Radio191003_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, Radio191003_PlaylistManager.getStatus((android.content.ContextWrapper) context));
        assertNull(Radio191003_PlaylistManager.getCurrentPlaylist());
        // The first broadcast recorded in this test comes from the stale run.
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertTrue(sent.getAction().endsWith("PLAYLIST_NOT_LOADED"));

        // One hour old (3600000 ms) is accepted as FRESH, so the maximum age lies between one hour
        // and two days.
        context.getFileStreamPath("Radio191003_playlist.json").setLastModified(System.currentTimeMillis() - 3600000L);
        Robolectric.buildIntentService(Radio191003_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Radio191003_PlaylistManager.getStatus((android.content.ContextWrapper) context));
        assertTrue(Radio191003_PlaylistManager.getCurrentPlaylist().matches(p));
    }
}
