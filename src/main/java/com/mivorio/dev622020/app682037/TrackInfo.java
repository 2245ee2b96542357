/*
 * Each instance is immutable and built only through the package-private constructor from a
 * retriever that is ready. Every tag is read once, and each field is null when its tag is absent.
 */
package com.mivorio.dev622020.app682037;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or asset: artist, album and year. A missing tag is null.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever that has its data source set. The year falls back to the
     * first four characters of the date tag.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String y = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (y == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date starting 2019 gives the year 2019; a date shorter than four characters leaves
            // the year null.
            if (date != null && date.length() >= 4) {
                y = date.substring(0, 4);
            }
        }
        year = y;
    }
}
