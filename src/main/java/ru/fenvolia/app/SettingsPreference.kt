package ru.fenvolia.app

import android.content.Context

private const val PREFS_NAME = "textit_prefs"
private const val KEY_NETWORK_CHECK_ENABLED = "network_check_enabled"
private const val KEY_BASE_URL = "base_url"
private const val DEFAULT_BASE_URL = "https://app.example"

object SettingsPreference {

    /** The site's address, for the API and the site tab; a run points it at a server of its own. */
    fun baseUrl(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    fun isNetworkCheckEnabled(context: Context): Boolean {
        // Defaults to true when the key was never written, so checks start enabled.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_NETWORK_CHECK_ENABLED, true)
    }

    /**
     * apply() persists asynchronously, but later reads see the new value at once.
     */
    fun setNetworkCheckEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_NETWORK_CHECK_ENABLED, enabled)
            .apply()
    }
}
