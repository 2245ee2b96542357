/*
 * Maps each track uri to a mutable CacheItem. Writers go through obtain, which creates a missing
 * record. Readers fall back to defaults and never add a record. Status setters notify the listener
 * after releasing the lock. toJson/fromJson and writeToParcel/CREATOR carry the same five fields
 * per record, so a change to CacheItem's saved fields has to be made in all four places.
 */
package com.mivorio.dev622020.app682037;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev622020.app682037.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by uri. Setters create a record that is missing; status changes go to the
 * listener. It travels to AudioCacheSaver and back from AudioCacheLoader as a parcelable extra,
 * and is stored by them as JSON.
 */
public class AudioCacheMap implements PlaybackTimer, Parcelable {
	/** A shared empty map; it is only compared against and never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps records in the order they were first touched, which is the order toJson
	 * and writeToParcel emit them.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The lock is always held when this runs: it is synchronized itself and is called from
	 * synchronized setters. fromJson and CREATOR call it on a new map that no other thread sees
	 * yet.
	 */
	private synchronized CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheState status) {
		// Read once into a local so that a concurrent setListener cannot null it between the check
		// and the call. Every caller invokes this outside the synchronized block, so the listener
		// never runs while holding the map.
		StatusListener l = listener;
		if (l != null) {
			l.onStatusChanged(uri, status);
		}
	}

	@Override public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing uri gets CacheItem.empty() rather than null, and no record is added.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The app's own folder on external storage, so the media player and the ringtone copy can
	 * read the files.
	 */
	@Override public String getCachePath() {
		// For example, with external storage at /storage/emulated/0 this yields
		// /storage/emulated/0/Android/data/ followed by this class's package name and
		// /cache/audio.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	@Override public void setListener(StatusListener value) {
		listener = value;
	}

	@Override public synchronized void setProgress(String uri, int value) {
		obtain(uri).progress = value;
	}

	@Override public void setProgressStatus(String uri, int value, CacheState status) {
		synchronized (this) {
			CacheItem item = obtain(uri);
			item.progress = value;
			item.state = status;
		}
		notifyStatus(uri, status);
	}

	@Override public void setStatus(String uri, CacheState status) {
		synchronized (this) {
			obtain(uri).state = status;
		}
		notifyStatus(uri, status);
	}

	@Override public synchronized void setLocalPath(String uri, String path) {
		obtain(uri).localPath = path;
	}

	@Override public synchronized void setDownloaded(String uri, boolean value) {
		obtain(uri).downloaded = value;
	}

	@Override public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) && item.downloaded;
	}

	@Override public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri reads as CacheState.NONE.
		return (item != null) ? item.state : CacheState.NONE;
	}

	@Override public synchronized String getLocalPath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.localPath : "";
	}

	/**
	 * The cached copy's file name: the name the uri suggests, prefixed with the uri's hash so
	 * that equal names from different uris don't collide.
	 */
	@Override public String getFileName(String uri) {
		// %08x pads the 32-bit hash to eight hex digits: a hash of 0x1a2b gives 00001a2b. A
		// negative hash prints as its unsigned form, so -1 gives ffffffff.
		return String.format("%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
	}

	@Override public String generatePath(String uri) {
		return new File(getCachePath(), getFileName(uri)).getAbsolutePath();
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("uri", entry.getKey());
			// State is stored by enum name, so renaming a CacheState constant makes older saved
			// files fail in valueOf.
			object.put("state", item.state.name());
			object.put("downloaded", item.downloaded);
			object.put("localPath", item.localPath);
			object.put("progress", item.progress);
			array.put(object);
		}
		return new JSONObject().put("items", array);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// getJSONArray and the typed getters throw JSONException on a missing key, so one
		// incomplete record fails the whole load.
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = map.obtain(object.getString("uri"));
			// valueOf throws IllegalArgumentException for an unknown name, and AudioCacheLoader
			// catches it.
			item.state = CacheState.valueOf(object.getString("state"));
			item.downloaded = object.getBoolean("downloaded");
			item.localPath = object.getString("localPath");
			item.progress = object.getInt("progress");
		}
		return map;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public synchronized void writeToParcel(Parcel dest, int flags) {
		// The count goes first so that CREATOR knows how many records to read. The field order
		// below must match createFromParcel exactly.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.localPath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.obtain(in.readString());
				item.state = CacheState.valueOf(in.readString());
				// The boolean travels as an int, 1 or 0.
				item.downloaded = in.readInt() != 0;
				item.localPath = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
