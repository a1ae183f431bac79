/*
 * Each request's in-progress constant is followed by its outcomes, with UNKNOWN before any
 * request.
 */
package com.evrelor.ib;

/**
 * Where a playlist manager is with its last request. The managers store its name in their
 * preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
