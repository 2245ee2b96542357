/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It unpacks the
 * item, the playlist folder and the sound type, and turns every outcome into exactly one
 * broadcast. setRingtone derives the file name, MIME type and public folder from the item and
 * fills the media store columns. It then gets a stream from openTrack and writes it either through
 * the media store (Android 10 and later) or to a file that it registers afterwards. copy closes
 * only the output, and setRingtone closes the input in its finally. The new entry becomes the
 * default only after the copy and the registration have both succeeded.
 */
package com.mivorio.dev622020.app682037;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, the
 * audio cache's copy of a remote file, or a local file) to the matching public folder, registers
 * it with the media store and sets it. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev622020.app682037.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev622020.app682037.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app682037.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev622020.app682037.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// A null item, an item without a uri, or a live stream is turned away before any I/O.
			// The localized invalid-parameters text becomes the ERROR broadcast's message.
			if ((item == null) || (item.uri == null) || item.type.isLiveStream()) {
				throw new IOException(getString(R.string.error_invalid_parameters));
			}
			setRingtone(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | SecurityException | IllegalArgumentException ex) {
			ex.printStackTrace();
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, ex.getMessage());
		}
		// Every category on a broadcast intent must appear in a receiver's filter, so receivers
		// have to list CATEGORY_DEFAULT to hear either answer.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		String name = item.isDownloadable() ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		// For song.mp3 the extension is mp3. An unknown extension gives a null MIME type, which
		// falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Notification and alarm have their own folders; every other type value, TYPE_RINGTONE
		// included, goes to the ringtones folder.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Exactly one of the three kind flags is true, matching type; the flags decide in which
		// sound list the entry shows.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The stream is opened once before the branch so both storage paths share it; the finally
		// below closes it on every path, a failed insert included.
		InputStream in = openTrack(item, folder);
		Uri ringtoneUri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the public folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// insert returns null when the media store refuses the entry; that case is turned
				// into an IOException so it ends in the ERROR broadcast.
				ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (ringtoneUri == null) {
					throw new IOException("Unable to register " + name);
				}
				try {
					copy(in, getContentResolver().openOutputStream(ringtoneUri));
				} catch (IOException ex) {
					// No empty entry is left behind.
					getContentResolver().delete(ringtoneUri, null, null);
					throw ex;
				}
			} else {
				// The result of mkdirs is ignored; a folder that cannot be made surfaces as an
				// exception from the FileOutputStream.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File target = new File(dir, name);
				copy(in, new FileOutputStream(target));
				// DATA and SIZE are set only after copy has closed the file, so SIZE is the final
				// length.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, target.length());
				// getContentUriForPath picks the internal or external audio table from the file's
				// path.
				ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
				if (ringtoneUri == null) {
					throw new IOException("Unable to register " + name);
				}
			}
		} finally {
			in.close();
		}
		// This call throws SecurityException when the app may not write system settings;
		// onHandleIntent turns that into an ERROR broadcast.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
	}

	/**
	 * An asset is read from the playlist's folder; a remote file from its copy in the audio cache,
	 * which is downloaded first when missing; anything else is a local path.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder means the uri is the whole asset path; otherwise folder tones
			// and uri bell.mp3 open tones/bell.mp3.
			return getAssets().open(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
		} else if (item.isDownloadable()) {
			AudioCacheMap cache = new AudioCacheMap();
			// The cache path is generated from the uri alone. An existing file is reused, so a
			// track is downloaded at most once.
			File cached = new File(cache.generatePath(item.uri));
			if (!cached.exists()) {
				cached.getParentFile().mkdirs();
				// The timeouts are given in milliseconds, 30 and 60 seconds.
				HttpURLConnection cnx = HttpDownloader.openConnection(item.uri, "audio/*", null, 30 * 1000, 60 * 1000);
				// A text/html answer is refused, so a web page is never stored in the cache as
				// audio.
				if (HttpDownloader.hasUnacceptableContentType(cnx, Collections.singletonList("text/html"))) {
					cnx.disconnect();
					throw new IOException("Unacceptable content-type.");
				}
				HttpDownloader.downloadToFile(cnx, cached, null);
			}
			return new FileInputStream(cached);
		}
		// Anything that is neither an asset nor downloadable is opened as a file system path.
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// The copy uses 16 KiB reads until read returns -1; an empty input yields an empty
			// file.
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The output is closed even when a read or write fails. The input is not closed here
			// because its caller owns it.
			out.close();
		}
	}
}
