/*
 * Each of loading, expanding and saving has an in-progress value and outcome values; UNKNOWN
 * stands before any of them.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/** What a PlaylistManager last did with its playlist; kept by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
