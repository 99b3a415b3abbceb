/*
 * Each operation has its own states: loading, expanding and saving each go from an in-progress
 * state to success or error, and loading and expanding can also end cancelled.
 */
package com.evsalix.maydayimenes;

/**
 * The playlist manager's last step and its outcome. Stored by name, so renaming a constant
 * breaks an older stored value.
 */
enum PlaylistStatus {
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
