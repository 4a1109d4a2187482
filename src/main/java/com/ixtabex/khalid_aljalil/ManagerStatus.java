/*
 * Values are grouped by operation: loading, expanding and saving each have in-progress, error and
 * cancelled values.
 */
package com.ixtabex.khalid_aljalil;

/** What the playlist manager is doing or last did; stored by name in its preferences. */
enum ManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
