package com.evvimex.ojokolokolo;

/**
 * The status that Audio481994_PlaylistManager stores and broadcasts. Its names are those of
 * PlaylistStatus, which readers parse them with.
 */
public enum PlaylistManagerStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
