/*
 * Sends one audio file as a multipart form field to a caller-given URL and reports the outcome
 * once through a callback. A bad URL or method fails at once, before any network call. Transport
 * errors and non-2xx replies report false with a message, and only a 2xx reply reports true with
 * "ok".
 */
package ru.fenvolia.app

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Uploads a local recording file as a multipart form to the given upload URL.
 */
object RecordingUploader {
    /**
     * One client is shared by every upload; a file body may take up to 10 minutes to send, and the
     * reply must then arrive within 2 minutes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    fun upload(
        uploadUrl: String,
        method: String,
        file: File,
        cookie: String?,
        csrfToken: String?,
        onResult: (ok: Boolean, message: String) -> Unit
    ) {
        // Every branch gives audio/mp4, so the part's content type is the same for any extension.
        val mediaType = when (file.extension.lowercase()) {
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/mp4"
            else -> "audio/mp4"
        }
        // The file is read from disk only when the request is written, so a missing or unreadable
        // file shows up later as an IOException in onFailure.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "recording[audio]",
                file.name,
                file.asRequestBody(mediaType.toMediaType())
            )
            .build()

        // OkHttp throws IllegalArgumentException here for an invalid URL or for a method that must
        // not carry a body, such as GET. A blank method falls back to PATCH.
        val builder = try {
            Request.Builder()
                .url(uploadUrl)
                .method(method.ifBlank { "PATCH" }, body)
                .header("Accept", "application/json")
        } catch (e: IllegalArgumentException) {
            onResult(false, e.message ?: "bad upload url"); return
        }
        // A null or blank cookie or token adds no header at all.
        if (!cookie.isNullOrBlank()) builder.header("Cookie", cookie)
        if (!csrfToken.isNullOrBlank()) builder.header("X-CSRF-Token", csrfToken)

        // The call runs asynchronously, so onResult is invoked on an OkHttp worker thread, not the
        // caller's thread.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(false, e.message ?: "network error")
            }
            override fun onResponse(call: Call, response: Response) {
                // The use block closes the response so its connection is released; only the status
                // code is read.
                response.use {
                    if (it.isSuccessful) onResult(true, "ok")
                    else onResult(false, "HTTP ${it.code}")
                }
            }
        })
    }
}
