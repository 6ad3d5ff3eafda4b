/*
 * Keeps the list of recording rows for the screen by merging the server's recording list with
 * uploads still stored on the device, and publishes rows, a loading flag and an error code as
 * state flows. refresh fetches the list, keeps any CSRF token it returns and caches the result; if
 * the call fails, it merges the last cached list instead. Pending uploads are retried on request
 * or whenever a network with internet appears. An upload without a server target first creates a
 * server recording, which needs a CSRF token, then uploads; a successful upload marks it delivered
 * and triggers refresh. A shared in-flight set keyed by pending id stops the same upload from
 * starting twice at once.
 */
package ru.fenvolia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.webkit.CookieManager
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RecordingsRepository(private val context: Context) {

    /**
     * Read once at construction, so this instance keeps using the URL it was built with.
     */
    private val baseUrl = SettingsPreference.baseUrl(context)

    private val _rows = MutableStateFlow<List<RecordingRow>>(emptyList())
    val rows: StateFlow<List<RecordingRow>> = _rows

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Holds ids of pending uploads that are being created or uploaded; the synchronized wrapper
     * makes each add or remove atomic across callbacks.
     */
    private val inFlight = Collections.synchronizedSet(mutableSetOf<String>())
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Shared by createRecording and discardOnServer; it is set from list results and cleared when
     * starting a recording fails.
     */
    @Volatile private var lastCsrfToken: String? = null

    fun startNetworkMonitor() {
        // A second call while a callback is held does nothing.
        if (networkCallback != null) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each time a network with internet becomes available, the list is reloaded and
                // pending uploads are retried.
                refresh()
                retryPendingUploads()
            }
        }
        networkCallback = callback
        // runCatching swallows registration errors.
        runCatching { connectivityManager.registerNetworkCallback(request, callback) }
    }

    fun stopNetworkMonitor() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering so a later start can register a new callback.
        networkCallback = null
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }

    private fun cookie(): String? = CookieManager.getInstance().getCookie(baseUrl)

    fun refresh() {
        _loading.value = true
        // The loading flag is cleared in the callback on both success and failure.
        MobileApi.list(baseUrl, cookie()) { result ->
            _loading.value = false
            // A null result means the list call failed, so the last cached list is shown with
            // error "network".
            if (result == null) {
                _error.value = "network"
                merge(RemoteRecordingsCache.load(context))
            } else {
                _error.value = null
                // Without a token in the result, the earlier token stays in place.
                result.csrfToken?.let { lastCsrfToken = it }
                RemoteRecordingsCache.save(context, result.recordings)
                merge(result.recordings)
            }
        }
    }

    private fun merge(remote: List<MobileApi.RemoteRecording>) {
        // Local uploads are keyed by their server id once known, so they pair with the remote rows.
        val pendingById = PendingUploadStore.list(context, true).associateBy {
            it.serverRecordingId ?: it.id
        }
        val remoteById = remote.associateBy { it.id }
        // Remote ids come first, then ids known only locally; for example, remote [a,b] and
        // pending [b,c] give [a,b,c], and row b carries both remote and local flags.
        val ids = (remoteById.keys + pendingById.keys).distinct()
        _rows.value = ids.map { id ->
            val rec = remoteById[id]
            val pending = pendingById[id]
            RecordingRow(
                id,
                rec?.title?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.recording_default_title),
                rec?.createdAtMillis ?: System.currentTimeMillis(),
                rec?.durationSeconds,
                rec?.status,
                rec != null,
                pending != null,
                pending != null && !pending.delivered,
                pending?.file?.absolutePath,
                rec?.hasAudio ?: false,
            )
        }.sortedByDescending { it.createdAtMillis }
    }

    fun retryPendingUploads(onChanged: () -> Unit = {}, onFailed: (id: String, message: String) -> Unit = { _, _ -> }) {
        val cookie = cookie()
        // The recording the foreground service is currently writing is skipped.
        val activeId = RecordingForegroundService.activeRecordingId
        PendingUploadStore.list(context).forEach { pending ->
            if (pending.id == activeId) return@forEach
            val uploadUrl = pending.uploadUrl
            when {
                uploadUrl != null -> uploadPending(pending, cookie, onChanged, onFailed)
                else -> createThenUpload(pending, cookie, onChanged, onFailed)
            }
        }
    }

    private fun createThenUpload(
        pending: PendingUpload,
        cookie: String?,
        onChanged: () -> Unit,
        onFailed: (id: String, message: String) -> Unit,
    ) {
        // add returns false if this id is already in flight, so a concurrent retry for it is
        // dropped.
        if (!inFlight.add(pending.id)) return
        createRecording(
            onReady = { id, url, method, csrf ->
                PendingUploadStore.attachUploadTarget(context, pending.id, id, url, method, csrf)
                uploadPending(
                    pending.copy(serverRecordingId = id, uploadUrl = url, uploadMethod = method, csrfToken = csrf),
                    cookie,
                    onChanged,
                    onFailed,
                    alreadyMarkedInFlight = true,
                )
            },
            onError = { inFlight.remove(pending.id); onFailed(pending.id, it) },
        )
    }

    private fun uploadPending(
        pending: PendingUpload,
        cookie: String?,
        onChanged: () -> Unit,
        onFailed: (id: String, message: String) -> Unit,
        alreadyMarkedInFlight: Boolean = false,
    ) {
        val uploadUrl = pending.uploadUrl ?: return
        if (!alreadyMarkedInFlight && !inFlight.add(pending.id)) return
        RecordingUploader.upload(
            uploadUrl,
            pending.uploadMethod,
            pending.file,
            cookie,
            pending.csrfToken,
        ) { ok, message ->
            inFlight.remove(pending.id)
            if (ok) {
                PublicRecordingStore.publish(context, pending.file, pending.file.name)
                PendingUploadStore.markDelivered(context, pending.id)
                onChanged()
                // Refreshing after marking delivered shows the server's view of the uploaded
                // recording.
                refresh()
            } else {
                onFailed(pending.id, message)
            }
        }
    }

    internal fun createRecording(
        onReady: (recordingId: String, updateUrl: String, updateMethod: String, csrfToken: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // On failure, the cached token is dropped so the next attempt fetches a fresh one through
        // list.
        fun doStart(csrf: String) {
            MobileApi.start(baseUrl, cookie(), csrf, defaultLocalMeetingTitle()) { s, err ->
                if (s != null) {
                    onReady(s.id, s.updateUrl, s.updateMethod, csrf)
                } else {
                    lastCsrfToken = null
                    onError(err ?: "start_failed")
                }
            }
        }
        // A cached token is used directly; otherwise a list call is made only to obtain one.
        lastCsrfToken?.let { doStart(it); return }
        MobileApi.list(baseUrl, cookie()) { result ->
            val csrf = result?.csrfToken
            if (csrf == null) {
                onError("no_csrf")
                return@list
            }
            lastCsrfToken = csrf
            doStart(csrf)
        }
    }

    private fun defaultLocalMeetingTitle(): String {
        // Formats the current time with minute precision in the Russian locale.
        val stamp = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale("ru")).format(Date())
        return context.getString(R.string.recording_meeting_title_template, stamp)
    }

    fun discardOnServer(recordingId: String) {
        // Without a known CSRF token, no delete request is sent.
        val csrf = lastCsrfToken ?: return
        MobileApi.delete(baseUrl, recordingId, cookie(), csrf)
    }
}
