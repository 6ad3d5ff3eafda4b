package ru.fenvolia.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_NAME = "textit_prefs"

private const val KEY_PENDING_UPLOADS = "pending_uploads"

/**
 * A recording kept on the phone until the server has its audio. The upload target is known once
 * the server record exists; a delivered entry stays so the list can show it on both sides.
 */
data class PendingUpload(
    val id: String,
    val file: File,
    val serverRecordingId: String? = null,
    val uploadUrl: String? = null,
    val uploadMethod: String = "PATCH",
    val csrfToken: String? = null,
    val delivered: Boolean = false,
)

object PendingUploadStore {
    /** Where the recorder writes a new recording: the app's own storage. */
    fun fileFor(context: Context, id: String): File =
        File(context.filesDir, "recordings").apply { mkdirs() }.resolve("$id.m4a")

    @Synchronized
    fun list(context: Context, includeDelivered: Boolean = false): List<PendingUpload> =
        load(context).filter { includeDelivered || !it.delivered }

    @Synchronized
    fun add(context: Context, upload: PendingUpload) = store(context, load(context) + upload)

    /** Drops the entry and its file. */
    @Synchronized
    fun remove(context: Context, id: String) {
        val (gone, kept) = load(context).partition { it.id == id }
        gone.forEach { it.file.delete() }
        store(context, kept)
    }

    @Synchronized
    fun attachUploadTarget(context: Context, id: String, serverRecordingId: String, uploadUrl: String, uploadMethod: String, csrfToken: String) =
        update(context, id) {
            it.copy(serverRecordingId = serverRecordingId, uploadUrl = uploadUrl, uploadMethod = uploadMethod, csrfToken = csrfToken)
        }

    @Synchronized
    fun markDelivered(context: Context, id: String) = update(context, id) { it.copy(delivered = true) }

    private fun update(context: Context, id: String, change: (PendingUpload) -> PendingUpload) =
        store(context, load(context).map { if (it.id == id) change(it) else it })

    private fun load(context: Context): List<PendingUpload> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_UPLOADS, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            PendingUpload(
                id = obj.getString("id"),
                file = File(obj.getString("file")),
                serverRecordingId = obj.optString("server_recording_id").ifEmpty { null },
                uploadUrl = obj.optString("upload_url").ifEmpty { null },
                uploadMethod = obj.optString("upload_method", "PATCH"),
                csrfToken = obj.optString("csrf_token").ifEmpty { null },
                delivered = obj.optBoolean("delivered"),
            )
        }
    }

    private fun store(context: Context, uploads: List<PendingUpload>) {
        val array = JSONArray()
        uploads.forEach { upload ->
            array.put(
                JSONObject()
                    .put("id", upload.id)
                    .put("file", upload.file.absolutePath)
                    .put("server_recording_id", upload.serverRecordingId ?: "")
                    .put("upload_url", upload.uploadUrl ?: "")
                    .put("upload_method", upload.uploadMethod)
                    .put("csrf_token", upload.csrfToken ?: "")
                    .put("delivered", upload.delivered)
            )
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_UPLOADS, array.toString())
            .apply()
    }
}
