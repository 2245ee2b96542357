/*
 * Opens HTTP GET connections, checks their content type and streams response bodies into files. A
 * caller opens the connection, may inspect the content type, and then calls downloadToFile, which
 * consumes and disconnects the connection. The ProgressCallback hears the expected size once and
 * the running byte total after each chunk, and it can stop the transfer.
 */
package com.mivorio.dev622020.app682037;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads into files, with progress reports that can cancel.
 */
public final class HttpDownloader {
	public interface ProgressCallback {
		/** Bytes written so far; returning true cancels the download. */
		boolean onProgress(long progressBytes);
		/** Bytes the download is expected to bring, when the server says. */
		void addBytes(long bytes);
	}

	private HttpDownloader() {
	}

	/**
	 * An HTTP(S) GET connection, not yet connected. A null accept header or user agent leaves the
	 * default; timeouts are in milliseconds.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		// Only http and https addresses give an HttpURLConnection; a file: address, for example,
		// is refused here.
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + uri);
		}
		HttpURLConnection cnx = (HttpURLConnection) connection;
		cnx.setConnectTimeout(connectTimeoutMs);
		cnx.setReadTimeout(readTimeoutMs);
		cnx.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			cnx.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			cnx.setRequestProperty("User-Agent", userAgent);
		}
		return cnx;
	}

	/**
	 * True when the response's content type (without parameters) is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection cnx, Collection<String> mimeTypes) {
		String contentType = cnx.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
		// missing Content-Type header, or an empty collection, gives false.
		String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes) {
			if (type.equals(mimeType.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to the file. A failed or cancelled download leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection cnx, File file, ProgressCallback callback) throws IOException {
		boolean complete = false;
		try {
			InputStream in = cnx.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					// The length is -1 when the server sends none, and addBytes is then skipped.
					long length = cnx.getContentLength();
					if ((callback != null) && (length > 0)) {
						callback.addBytes(length);
					}
					byte[] buffer = new byte[16384];
					long total = 0;
					int count;
					boolean cancelled = false;
					// The callback is asked after each chunk of up to 16384 bytes, so at most one
					// chunk is written after it asks to cancel.
					while (!cancelled && ((count = in.read(buffer)) != -1)) {
						out.write(buffer, 0, count);
						total += count;
						cancelled = (callback != null) && callback.onProgress(total);
					}
					// A cancel returns normally, without an exception, and the finally block below
					// still deletes the file.
					complete = !cancelled;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			cnx.disconnect();
			// complete stays false on any exception (including one opening the output file) and on
			// cancel, so the partial file is removed. The connection is released in every case.
			if (!complete) {
				file.delete();
			}
		}
	}
}
