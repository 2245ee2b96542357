/*
 * Answers the cache settings from fixed constants: caching is on and downloaded flags are kept,
 * while queued downloads are not restarted.
 */
package com.mivorio.dev622020.app682037;

/**
 * The audio cache settings. No screen edits them, so they hold their defaults.
 */
public final class CachePreferences {
	private static final boolean CACHING_ENABLED = true;
	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD_ENABLED = false;

	/**
	 * Only static methods are offered, and the private constructor keeps the class from being
	 * instantiated.
	 */
	private CachePreferences() {
	}

	/** Downloads to (and deletes from) the cache are allowed. */
	public static boolean isCachingEnabled() {
		return CACHING_ENABLED;
	}

	/** A record keeps its downloaded flag while its file is still on disk. */
	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/** Downloads left QUEUED are started again. */
	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}
}
