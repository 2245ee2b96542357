/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the map's JSON beside
 * the target, renames that file over the target, then deletes any leftover. Only a successful
 * rename yields SAVED. A missing name or map, a write or JSON error, or a failed rename all leave
 * the action at ERROR. AudioCacheLoader reads the file back using the same extra names.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Saves the AudioCacheMap given in extra.AUDIO_CACHE as JSON to the app file named by
 * extra.FILENAME, and answers with a SAVED or ERROR broadcast that echoes the file name.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev622020.app682037.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app682037.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ERROR;
		if ((filename != null) && (filename.length() > 0) && (cache != null)) {
			// Written to a temporary file first, so a failed save leaves the old file whole.
			File file = getFileStreamPath(filename);
			File temp = new File(file.getPath() + ".tmp");
			try {
				Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
				try {
					writer.write(cache.toJson().toString());
				} finally {
					writer.close();
				}
				// renameTo signals failure by returning false rather than throwing, and in that
				// case action stays ERROR.
				if (temp.renameTo(file)) {
					action = BROADCAST_SAVED;
				}
			} catch (IOException | JSONException ex) {
				ex.printStackTrace();
			}
			// Runs on every path that got this far. After a successful rename there is no temp
			// file left to delete; after a failure it removes the partial file.
			temp.delete();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
