/*
 * Three families, LOADING, EXPANDING and SAVING, each followed by its outcome states, plus
 * UNKNOWN.
 */
package id.pritafen.dangdutkoplooffline;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and broadcast, so
 * they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
