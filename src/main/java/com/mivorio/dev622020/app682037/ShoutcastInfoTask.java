/*
 * doInBackground turns the executed uri into a /7.html address and fetches it with a browser
 * User-Agent and 10 s timeouts. It hands the capped, charset-decoded text to parse. Failures are
 * not thrown across threads: doInBackground returns null and leaves the reason in the error field.
 * onPostExecute reads that field together with url to build the onError call. Because those fields
 * carry one run's state, each instance is executed once, as AsyncTask itself requires. read and
 * parse are static and share only the two precompiled patterns.
 */
package com.mivorio.dev622020.app682037;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast v1 status page of a live stream: executed with the stream's uri, it asks
 * the same scheme, host and port for /7.html, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * <p>
 * On success the listener gets onLoaded(result). On failure it gets onError(uri, code) with the
 * uri that was executed, then onLoaded(LoadResult.empty()), so the waiting screen always hears the
 * end. Codes: -1 the page could not be fetched (bad address, I/O error, HTTP status other than
 * 200), -2 timeout, -3 the answer is not a 7.html page. Both calls come on the UI thread; after
 * cancel neither comes.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, LoadResult> implements Cancelable {

    /** Receives the result of a ShoutcastInfoTask. */
    public interface PlaybackListener {
        void onLoaded(LoadResult result);

        void onError(String url, int error);
    }

    private static final int ERROR_NOT_FETCHED = -1;
    private static final int ERROR_TIMEOUT = -2;
    private static final int ERROR_BAD_HTML = -3;

    /**
     * This value is used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLISECS = 10000;
    /** A server that answers with audio instead of the page is read no further than this. */
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * The lazy match stops at the first closing tag. DOTALL lets the body span lines, and case
     * folding accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * For text/html; charset="ISO-8859-1" the group is ISO-8859-1; the optional quote is skipped.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

    private final PlaybackListener listener;
    private String url;
    private int error;

    public ShoutcastInfoTask(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        // The url is stored before anything can fail, so onError always reports the uri that was
        // executed.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(url), "/7.html");
            // Any other scheme stops here because its connection would not be an HttpURLConnection
            // and the cast below would fail.
            if (!"http".equalsIgnoreCase(page.getProtocol()) && !"https".equalsIgnoreCase(page.getProtocol())) {
                error = ERROR_NOT_FETCHED;
                return null;
            }
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A v1 server sends the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_FETCHED;
                return null;
            }
            // Only a page that parses counts as success; any 200 answer that does not parse gives
            // -3.
            LoadResult result = parse(read(connection));
            if (result == null) {
                error = ERROR_BAD_HTML;
            }
            return result;
        } catch (SocketTimeoutException e) {
            error = ERROR_TIMEOUT;
            return null;
        } catch (IOException e) {
            error = ERROR_NOT_FETCHED;
            return null;
        } finally {
            // The connection is disconnected on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(url, error);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            // The cap is checked before each read, so up to MAX_PAGE_BYTES + 1023 bytes are kept:
            // 8191 stored bytes still allow one more 1024-byte read, giving 9215.
            while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        Charset charset = Charset.forName("UTF-8");
        String contentType = connection.getContentType();
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) {
                try {
                    charset = Charset.forName(m.group(1));
                } catch (IllegalArgumentException ignored) {
                    // an unknown charset: keep UTF-8
                }
            }
        }
        // A cut made by the cap can split a multi-byte character, which then decodes as a
        // replacement character at the end.
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * The seven values of a 7.html page, or null when the page is not one. The song title is all
     * that follows the sixth comma, so it may hold commas itself.
     */
    private static LoadResult parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // With limit 7, 12,1,40,100,9,128,Artist - Song, Live splits into seven parts, the last
        // being Artist - Song, Live. Six values or fewer give null.
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing but the title is kept as sent; any
            // non-numeric value gives null and so -3.
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
