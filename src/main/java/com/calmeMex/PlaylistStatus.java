/*
 * Because the status is saved by name, renaming a constant leaves a stored older name unmatched.
 */
package com.calmeMex;

/**
 * The steps of the playlist managers, saved in their shared preferences by name.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
