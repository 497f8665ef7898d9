package com.zenreVex.djsholawatremix;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf, so they must stay as they are.
 */
public enum PlaylistStatus {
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
