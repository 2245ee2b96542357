package com.mivorio.dev622020.app682037;

/**
 * Receives the tags read by an AssetInfoTask or FileInfoTask, on the UI thread.
 */
public interface TrackInfoListener {

    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
