/*
 * Lists the stages of loading, expanding and saving a playlist with their outcomes; renaming a
 * constant changes the text that is stored.
 */
package com.drarivex.diamondplatnumzsongs;

/**
 * Stored by name in SharedPreferences by the playlist managers.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
