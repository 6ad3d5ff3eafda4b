/*
 * Saves the chosen ThemeMode under its enum name in shared preferences and reads it back later.
 */
package ru.fenvolia.app

import android.content.Context
import ru.fenvolia.app.ui.ThemeMode

private const val PREFS_NAME = "textit_prefs"

private const val KEY_THEME_MODE = "theme_mode"

object ThemePreference {
    fun load(context: Context): ThemeMode {
        val name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, null)
        // A missing key, or a stored name that matches no ThemeMode constant, falls back to SYSTEM
        // instead of throwing.
        return name?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM
    }

    fun save(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, mode.name)
            .apply()
    }
}
