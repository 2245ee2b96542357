/*
 * Runs on the IntentService worker thread. onHandleIntent reads the whole named file through read,
 * parses it with AudioCacheMap.fromJson and broadcasts the result. The kind of broadcast depends
 * only on whether a map came out. A null or zero-length file name therefore also ends in ERROR,
 * with a null name echoed. It pairs with AudioCacheSaver, which uses the same extra names.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the AudioCacheMap saved by AudioCacheSaver from the app file named by extra.FILENAME and
 * sends it with a LOADED broadcast (a missing file gives an empty map); an unreadable file gives
 * an ERROR broadcast. Both echo the file name.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev622020.app682037.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = null;
		if ((filename != null) && (filename.length() > 0)) {
			try {
				cache = AudioCacheMap.fromJson(new JSONObject(read(filename)));
			} catch (FileNotFoundException ex) {
				cache = new AudioCacheMap();
			} catch (IOException | JSONException | IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		Intent broadcast = new Intent((cache != null) ? BROADCAST_LOADED : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		if (cache != null) {
			broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
		}
		sendBroadcast(broadcast);
	}

	private String read(String filename) throws IOException {
		InputStream in = openFileInput(filename);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8, which matches the writer in AudioCacheSaver.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
