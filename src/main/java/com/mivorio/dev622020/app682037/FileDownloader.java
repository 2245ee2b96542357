/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage as
 * a default-category broadcast: downloading, progress, error, cancelled or downloaded.
 * onHandleIntent reads the extras and calls downloadFile. It then sends either the cancelled or
 * the downloaded broadcast, depending on the shared cancelled flag. downloadFile resolves the
 * target file, holds a Wi-Fi lock during the transfer, and hands the connection to HttpDownloader
 * together with a ProgressListener. Cancel requests arrive on the main thread through
 * onStartCommand or onDestroy, which set both the service flag and the current listener's flag.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev622020.app682037.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev622020.app682037.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev622020.app682037.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev622020.app682037.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev622020.app682037.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev622020.app682037.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev622020.app682037.extra.TOTAL_BYTES";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev622020.app682037.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev622020.app682037.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev622020.app682037.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev622020.app682037.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev622020.app682037.extra.TO_PATH";

    /**
     * URI of the intent being handled, written on the worker thread and read by onStartCommand on
     * the main thread to match cancel requests, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Set by the cancel paths; onHandleIntent checks it after downloadFile returns to choose the
     * cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, kept in a field so the cancel paths can flag the transfer
     * in progress.
     */
    ProgressListener listener;


    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns HttpDownloader callbacks into progress broadcasts for one URI; totalBytes grows only
     * through addBytes.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Broadcasts progressBytes with the running total unless cancelled, and returns the
         * cancelled flag to the caller. For example, after addBytes(1000) and addBytes(500),
         * onProgress(800) broadcasts progress 800 and total 1500 and returns false.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes);
            return cancelled;
        }

        @Override
        public final void addBytes(long downloadedBytes) {
            totalBytes += downloadedBytes;
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false, and
     * returns null on null arguments or on an IOException (after an error broadcast). Throws
     * IllegalArgumentException when no file name can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null  || toPath == null) {
            return null;
        }

        File saveFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; a toPath of "/sdcard/Music"
        // and a URI ending in "/song.mp3" give "/sdcard/Music/song.mp3".
        if (saveFile.isDirectory()) {
            String saveFileName = URLUtil.guessFileName(fromUri, null, null);
            if (saveFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            saveFile = new File(saveFile, saveFileName);
        }
        // An existing file is returned without a downloading broadcast or any network access, so
        // the caller still reports it as downloaded.
        if (!overwrite && saveFile.exists())
            return saveFile;

        // A full-mode Wi-Fi lock keeps the radio up while the transfer runs.
        WifiManager.WifiLock wfl = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wfl != null) {
                // Not reference counted, so the single release in finally frees it.
                wfl.setReferenceCounted(false);
                try {
                    wfl.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String uri = fromUri;
            String absolutePath = saveFile.getAbsolutePath();

            // Broadcast event.
            Intent downloadingBroadcast = new Intent();
            downloadingBroadcast.setAction(BROADCAST_DOWNLOADING);
            downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingBroadcast.putExtra(EXTRA_FROM_URI, uri);
            downloadingBroadcast.putExtra(EXTRA_TO_PATH, absolutePath);
            sendBroadcast(downloadingBroadcast);

            // A fresh listener is made for each download, so the byte total starts at zero.
            listener = new ProgressListener(uri);
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");
            // Timeouts of 30 000 and 60 000 milliseconds are passed to HttpDownloader.
            HttpURLConnection cnx = HttpDownloader.openConnection(uri, acceptHeader, null, 30 * 1000, 60 * 1000);
            if (cnx != null) {
                // A rejected content type is thrown as FileNotFoundException so that it takes the
                // IOException path: an error broadcast and a null return.
                if (unacceptableMimeTypes == null || !HttpDownloader.hasUnacceptableContentType(cnx, unacceptableMimeTypes))
                    HttpDownloader.downloadToFile(cnx, saveFile, listener);
                else
                    throw new FileNotFoundException("Unacceptable content-type.");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception message becomes the error extra and may be null.
            broadcastError(fromUri, ex.getMessage());
            return null;
        } finally {
            // Runs on every exit from the try, including exceptions not caught here, so the lock
            // is never left held.
            if (wfl != null && wfl.isHeld())
                wfl.release();
        }

        return saveFile;
    }

    /**
     * Sent on each progress callback that is not cancelled; the total is the running sum from
     * addBytes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent progressBroadcast = new Intent();
        progressBroadcast.setAction(BROADCAST_PROGRESS);
        progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(progressBroadcast);
    }

    private void broadcastError(String fromUri, String message) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(errorBroadcast);
    }

    private void broadcastCancelled(String fromUri) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction(BROADCAST_CANCELLED);
        // Carries only the URI; receivers match it against the one they started.
        cancelledBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledBroadcast);
    }

    @Override
    public void onDestroy() {
        // Flags the download in progress so onProgress returns true, and so onHandleIntent sends
        // the cancelled broadcast once downloadFile returns.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored before validation so that cancel requests arriving during the download can match
        // it.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String saveToPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> rejectMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || saveToPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(currentUri, saveToPath, acceptHeader, rejectMimeTypes, overwrite);
        // Cancellation wins even when a file was returned, so only one final broadcast is sent.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else {
            // A null result means an error was already broadcast or the arguments were null, so
            // nothing more is sent.
            if (downloadedFile != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String fromUri = currentUri;
                String absolutePath = downloadedFile.getAbsolutePath();

                // Broadcast event.
                Intent downloadedBroadcast = new Intent();
                downloadedBroadcast.setAction(BROADCAST_DOWNLOADED);
                downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedBroadcast.putExtra(EXTRA_TO_PATH, absolutePath);
                downloadedBroadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(downloadedBroadcast);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a download
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // && binds before ||, so a cancel without a URI stops whatever is current, a
                // non-empty URI must equal currentUri, and an empty string matches nothing.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(currentUri);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
