/*
 * Covers Playlist navigation with advance and previous under the repeat and shuffle modes, the
 * expandability check over resource arrays, and building from resource ids through
 * PlaylistExpander. Two static helpers are shared. playlist builds an all-asset list of a given
 * size, and PlaylistLoaderTest uses it too. withArrays fakes a context whose string arrays come
 * from test data.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks are named track0.mp3 upward, and the names double as titles and descriptions. The
     * built list has no current track, so the first advance selects index 0.
     */
    static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "Radio/list").expand(files, files, files, types).build();
    }

    /** A context whose resource ids 1..4 are the given string arrays. */
    static Context withArrays(final String[]... arrays) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 maps to arrays[0], id 2 to arrays[1] and so on; any id outside 1 to
                // arrays.length throws ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
        // Only getResources is overridden; all other calls go to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void sequentialMovesStopAtTheEndsUnlessRepeatingAll() {
        Playlist p = playlist(3);
        // From no current track, a manual advance selects 0 and two more reach 2. With repeat off,
        // a further TRACK_ENDED returns false and leaves the index at 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the end to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns false and stays put.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyWhenATrackEnds() {
        Playlist p = playlist(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays index 1 on TRACK_ENDED, but a MANUAL advance still moves to 2 and
        // fails past the end.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting shuffle at 4, five TRACK_ENDED steps must reach the other five tracks once
        // each, recorded in order.
        p.setCurrentIndex(4);
        Set<Integer> seen = new HashSet<>();
        seen.add(4);
        int[] order = new int[6];
        order[0] = 4;
        for (int i = 1; i < 6; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
        }
        assertEquals(6, seen.size());
        // Once all six have played with repeat off, advance fails. previous then steps back to the
        // fifth track of the shuffled order.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.previous());
        assertEquals(order[4], p.getCurrentIndex());

        // From the last shuffled track, ALL_TRACKS lets the shuffle continue; only validity is
        // checked because the test does not fix the next index.
        p.setCurrentIndex(order[5]);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }

    @Test
    public void remotePlaylistEntriesMakeTheListExpandable() {
        String[] files = {"http://localhost/a", "http://localhost/b.pls"};
        // Ids 1 and 2 select the type and file arrays. A PlayList type, in mixed case, makes the
        // list expandable, while the types live and url do not, even for the same .pls file.
        assertTrue(Playlist.isExpandable(withArrays(new String[] {"live", "PlayList"}, files), 1, 2));
        assertFalse(Playlist.isExpandable(withArrays(new String[] {"live", "url"}, files), 1, 2));
    }

    @Test
    public void screenBuilderNamesTheListAfterItsPathAndParsesTrackTypes() {
        Context context = withArrays(new String[] {"s", "a.mp3", "/sdcard/c.mp3", "http://localhost/d.mp3"},
                new String[] {"S", "A", "C", "D"}, new String[] {"", "", "", ""},
                new String[] {"LIVE", "asset", "file", "podcast"});
        // Ids 1 to 4 in addTracks pick files, titles, descriptions and types. The path's last
        // segment becomes the id and the whole path the folder.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(context);
        b.path = "Radio191003/radio_playlist_682037_622020_191003";
        Playlist p = b.addTracks(context, 1, 2, 3, 4).build();

        assertEquals("radio_playlist_682037_622020_191003", p.id);
        assertEquals("Radio191003/radio_playlist_682037_622020_191003", p.folder);
        // Type strings parse regardless of case, so LIVE is a live stream. A file entry is neither
        // downloadable, URL-showing nor an asset, podcast is downloadable, and getItem past the
        // end returns null.
        assertTrue(p.getItem(0).type.isLiveStream());
        assertTrue(p.getItem(1).isAsset());
        assertFalse(p.getItem(2).isDownloadable() || p.getItem(2).showsUrl() || p.getItem(2).isAsset());
        assertTrue(p.getItem(3).isDownloadable());
        assertNull(p.getItem(4));
        assertEquals(-1, p.getCurrentIndex());
        // The manager rebuilds from (id, name): the result is the same source.
        Playlist rebuilt = new Playlist.PlaylistExpander(p.id, p.name).build();
        assertTrue(rebuilt.isSamePlaylist(p));
        assertFalse(rebuilt.matches(p));
        assertFalse(p.isSamePlaylist(null));
    }
}
