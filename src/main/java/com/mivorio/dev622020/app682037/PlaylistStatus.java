/*
 * Each value is a stage of LOAD, EXPAND or SAVE, or UNKNOWN. Renaming a constant breaks valueOf on
 * names that are already stored.
 */
package com.mivorio.dev622020.app682037;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. The names are stored in shared
 * preferences and sent in broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
