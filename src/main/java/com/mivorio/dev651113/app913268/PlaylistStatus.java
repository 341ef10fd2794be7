/*
 * Lists the stages a playlist manager goes through (loading, expanding, saving), each with its
 * outcomes, plus UNKNOWN.
 */
package com.mivorio.dev651113.app913268;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences,
 * so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
