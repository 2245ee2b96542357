/*
 * Declares the audio cache's per-uri store. It offers getters and setters for a record's state,
 * progress, local path and downloaded flag, a StatusListener told of state changes, and the folder
 * and file names where copies are kept.
 */
package com.mivorio.dev622020.app682037;

/**
 * The audio cache: a record per uri with its state, progress and local copy.
 */
public interface PlaybackTimer {
	/**
	 * Set through setListener, which holds one listener at a time.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	CacheItem getItem(String uri);
	/** The folder that holds the cached files; callers create it. */
	String getCachePath();
	/** A null listener clears it. */
	void setListener(StatusListener listener);
	void setProgress(String uri, int value);
	void setProgressStatus(String uri, int value, CacheItem.CacheState status);
	void setStatus(String uri, CacheItem.CacheState status);
	void setLocalPath(String uri, String path);
	void setDownloaded(String uri, boolean value);
	boolean hasItem(String uri);
	boolean isDownloaded(String uri);
	CacheItem.CacheState getStatus(String uri);
	String getLocalPath(String uri);
	String getFileName(String uri);
	/** The path of the uri's cached copy inside getCachePath(). */
	String generatePath(String uri);
}
