/*
 * Checks the track-info tasks: AssetInfoTask reads tags from an asset file descriptor, and
 * FileInfoTask reads them from a URI. Both go through MediaMetadataRetriever, whose answers the
 * Robolectric shadow supplies per DataSource. Every TrackInfo the listener receives is appended to
 * heard, and await waits for the task and idles the main looper so the callback has run before the
 * asserts.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<TrackInfo> heard = new ArrayList<>();
    /**
     * The listener is the list's add method, so a null result is recorded as a null entry rather
     * than skipped.
     */
    private final TrackInfoListener listener = heard::add;

    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The tags are keyed on this descriptor with offset and length 0. The shadow returns them
        // only to a retriever set from that same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        await(new AssetInfoTask(listener).execute(afd));

        TrackInfo info = heard.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteFileTagsReachTheListenerWithTheYearFromTheDate() throws Exception {
        String uri = "http://127.0.0.1:8000/podcast/episode.mp3";
        DataSource source = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        // Only a date tag is given, so the expected year is that date's leading year. No album tag
        // was added, so the album must stay null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190312T000000.000Z");

        await(new FileInfoTask(listener).execute(uri));

        TrackInfo info = heard.get(0);
        assertEquals("Host", info.artist);
        assertNull(info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void anUnreadableFileGivesNull() throws Exception {
        String uri = "http://127.0.0.1:8000/missing.mp3";
        // The shadow throws for this source, and the task must still call the listener exactly
        // once, passing null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("no file"));

        await(new FileInfoTask(listener).execute(uri));

        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }
}
