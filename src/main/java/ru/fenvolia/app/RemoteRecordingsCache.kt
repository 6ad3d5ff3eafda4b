/*
 * Stores the last server recording list as one JSON array string in private shared preferences and
 * reads it back, so the list can still be shown when the server cannot be reached. Each save
 * replaces the whole stored array. load returns an empty list when nothing is stored or the stored
 * text fails to parse, and fromJson turns each object back into a recording.
 */
package ru.fenvolia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_NAME = "textit_prefs"

private const val KEY_CACHED_RECORDINGS = "cached_recordings"

object RemoteRecordingsCache {
    fun save(context: Context, recordings: List<MobileApi.RemoteRecording>) {
        val array = JSONArray()
        recordings.forEach { recording ->
            array.put(
                JSONObject().apply {
                    put("id", recording.id)
                    put("title", recording.title)
                    put("status", recording.status)
                    put("mode", recording.mode)
                    // Missing values are written as JSON null so that fromJson's isNull check
                    // restores null instead of a number.
                    put("duration_seconds", recording.durationSeconds ?: JSONObject.NULL)
                    put("created_at_millis", recording.createdAtMillis ?: JSONObject.NULL)
                    put("has_audio", recording.hasAudio)
                }
            )
        }
        // apply commits the change in the background; the new array string overwrites the previous
        // one.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CACHED_RECORDINGS, array.toString())
            .apply()
    }

    fun load(context: Context): List<MobileApi.RemoteRecording> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CACHED_RECORDINGS, null) ?: return emptyList()
        // Any parse failure in any element yields an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i -> fromJson(array.getJSONObject(i)) }
        }.getOrDefault(emptyList())
    }

    /** Reads one recording in the shape that [save] writes; the server's list uses the same keys. */
    fun fromJson(obj: JSONObject) =
        MobileApi.RemoteRecording(
            id = obj.get("id").toString(),
            title = obj.optString("title"),
            status = obj.optString("status"),
            mode = obj.optString("mode"),
            durationSeconds = if (obj.isNull("duration_seconds")) null else obj.optDouble("duration_seconds"),
            createdAtMillis = if (obj.isNull("created_at_millis")) null else obj.optLong("created_at_millis"),
            hasAudio = obj.optBoolean("has_audio", false),
        )
}
