package ru.fenvolia.app

/**
 * Shares the "textit_prefs" file with settings and theme, so keys must differ.
 */
private const val PREFS_NAME = "textit_prefs"

private const val KEY_CACHED_RECORDINGS = "cached_recordings"
