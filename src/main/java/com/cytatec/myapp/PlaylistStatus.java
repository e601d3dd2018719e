package com.cytatec.myapp;

/**
 * The state of a playlist manager, kept in its shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks statuses already saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
