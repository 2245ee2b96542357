/*
 * Opens a MediaMetadataRetriever on the worker thread and picks its data source by the uri's
 * scheme. It wraps the retriever in a TrackInfo, always releases the retriever, and posts the
 * TrackInfo (or null) to the listener on the main thread.
 */
package com.mivorio.dev622020.app682037;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file in the background. Executed with its uri: a remote http(s) address,
 * a file:// uri or a path. The listener gets the tags, or null when they could not be read.
 */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            // Remote addresses go through the overload that takes headers, here with no extra
            // headers.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                // With no scheme the string is taken as a plain path.
                retriever.setDataSource(uri);
            }
            // TrackInfo reads from the retriever here, before the finally block releases it.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Called even for a null result, so the listener must be non-null and must handle null.
        listener.onTrackInfo(trackInfo);
    }
}
