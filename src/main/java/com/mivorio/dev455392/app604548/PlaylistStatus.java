/*
 * Names the stages of a playlist manager: loading the stored file, expanding playlist entries,
 * saving, each with its outcome.
 */
package com.mivorio.dev455392.app604548;

/**
 * Where a playlist manager stands. The managers persist it by name() and read it back with
 * valueOf, so a constant must not be renamed.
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
