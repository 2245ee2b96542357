/*
 * Holds one mutable cache record per uri. Its fields start as state NONE, not downloaded, an empty
 * local path and zero progress, which is exactly what empty() hands out.
 */
package com.mivorio.dev622020.app682037;

/**
 * One record of the audio cache: what is known about the cached copy of one uri.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String localPath = "";
	public int progress;

	/**
	 * A fresh record for a uri the cache does not hold.
	 */
	public static CacheItem empty() {
		// Gives a new object on every call, so a caller that fills it in changes no other record.
		return new CacheItem();
	}
}
