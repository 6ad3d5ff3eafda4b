package ru.fenvolia.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The site's mobile JSON API: the recordings list (with the session's CSRF token), creating a
 * recording, deleting one. Results arrive on an OkHttp worker thread.
 */
object MobileApi {
    data class RemoteRecording(
        val id: String,
        val title: String,
        val status: String,
        val mode: String,
        val durationSeconds: Double?,
        val createdAtMillis: Long?,
        val hasAudio: Boolean,
    )

    data class ListResult(val recordings: List<RemoteRecording>, val csrfToken: String?)

    data class StartResult(val id: String, val updateUrl: String, val updateMethod: String)

    /**
     * One request per host at a time, so a delete reaches the server before a list sent after it.
     */
    private val client = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = 1 })
        .build()

    private fun recordingsUrl(baseUrl: String) = baseUrl.trimEnd('/') + "/api/mobile/recordings"

    fun list(baseUrl: String, cookie: String?, onResult: (ListResult?) -> Unit) {
        send(request(recordingsUrl(baseUrl), "GET", null, cookie, null)) { json, _ ->
            val result = json?.let {
                runCatching {
                    val array = it.getJSONArray("recordings")
                    val recordings = (0 until array.length()).map { i -> RemoteRecordingsCache.fromJson(array.getJSONObject(i)) }
                    ListResult(recordings, it.optString("csrf_token").ifBlank { null })
                }.getOrNull()
            }
            onResult(result)
        }
    }

    fun start(
        baseUrl: String,
        cookie: String?,
        csrf: String,
        title: String,
        onResult: (started: StartResult?, error: String?) -> Unit,
    ) {
        val body = JSONObject().put("recording", JSONObject().put("title", title)).toString()
            .toRequestBody("application/json".toMediaType())
        send(request(recordingsUrl(baseUrl), "POST", body, cookie, csrf)) { json, error ->
            val started = json?.let {
                runCatching {
                    StartResult(it.get("id").toString(), it.getString("update_url"), it.optString("update_method", "PATCH"))
                }.getOrNull()
            }
            onResult(started, if (started == null) error ?: "bad_response" else null)
        }
    }

    fun delete(baseUrl: String, id: String, cookie: String?, csrf: String) {
        send(request(recordingsUrl(baseUrl) + "/" + id, "DELETE", null, cookie, csrf)) { _, _ -> }
    }

    private fun request(url: String, method: String, body: RequestBody?, cookie: String?, csrf: String?): Request? {
        val builder = runCatching {
            Request.Builder().url(url).method(method, body).header("Accept", "application/json")
        }.getOrNull() ?: return null
        if (!cookie.isNullOrBlank()) builder.header("Cookie", cookie)
        if (!csrf.isNullOrBlank()) builder.header("X-CSRF-Token", csrf)
        return builder.build()
    }

    /** Gives the response's JSON object, or null and a message for a failed call or a non-2xx code. */
    private fun send(request: Request?, onResult: (json: JSONObject?, error: String?) -> Unit) {
        if (request == null) { onResult(null, "bad url"); return }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(null, e.message ?: "network error")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) { onResult(null, "HTTP ${it.code}"); return }
                    val text = it.body?.string().orEmpty()
                    onResult(runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull(), "bad json")
                }
            }
        })
    }
}
