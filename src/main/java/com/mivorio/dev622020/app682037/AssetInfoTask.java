/*
 * Reads a track's metadata off the UI thread. doInBackground points a MediaMetadataRetriever at
 * the descriptor's byte range and builds a TrackInfo from it. In its finally block it always
 * releases the retriever and closes the descriptor, whether or not the read worked. onPostExecute
 * then hands the result to the listener on the main thread, and that result may be null.
 */
package com.mivorio.dev622020.app682037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset in the background. Executed with the asset's descriptor, which it
 * closes; the listener gets the tags, or null when they could not be read.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset's descriptor can point into a larger
            // file, and only this range is the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
