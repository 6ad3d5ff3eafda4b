/*
 * Shared support for the Robolectric tests: pointing the app at a local server, polling for
 * conditions that other threads make true, running started services, a fake of the site's mobile
 * API and a base class for screen tests. FakeSite serves from a real MockWebServer on a local
 * port. pointAppAt writes that URL into the app's preferences, so it must run before the app reads
 * them. Services.deliver must follow every action that starts RecordingForegroundService, because
 * Robolectric only queues the intent.
 */
package ru.fenvolia.app

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * Read anew on each access, since Robolectric gives every test a fresh application.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Points the app's base-URL setting at [url], as a run on this machine does. */
fun pointAppAt(url: String) {
    // commit writes synchronously, so the setting is in place before anything is launched.
    app.getSharedPreferences("textit_prefs", Context.MODE_PRIVATE).edit().putString("base_url", url).commit()
}

/** Waits up to 10 s for [condition], which the app's OkHttp threads make true. */
fun waitFor(what: String, condition: () -> Boolean) {
    // 500 rounds with a 20 ms sleep make the 10 s limit. Each round first runs pending main-looper
    // work, because results posted from network threads only run when the paused main looper is
    // idled.
    repeat(500) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Robolectric records started services but runs none: this hands each started intent to one
 * RecordingForegroundService, as Android would.
 */
object Services {
    /**
     * One controller is reused across deliveries, so the same service instance handles a test's
     * start, pause and save commands.
     */
    private var controller: ServiceController<RecordingForegroundService>? = null

    fun deliver() {
        val shadowApp = shadowOf(app)
        ShadowLooper.idleMainLooper()
        while (true) {
            // Takes started intents one by one until none is left. Each is consumed, so a later
            // deliver does not replay it.
            val intent = shadowApp.nextStartedService ?: break
            // The object outlives a test, so the controller is reused only if it was built under
            // the current application. Otherwise a new service is created for this test's app.
            val service = controller?.takeIf { it.get().application === app }
                ?: Robolectric.buildService(RecordingForegroundService::class.java).create().also { controller = it }
            service.withIntent(intent).startCommand(0, 0)
        }
        // Idles again, so work the service posted to the main thread has run before the caller
        // checks.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Fails with a NullPointerException if no intent has ever been delivered.
     */
    fun service(): RecordingForegroundService = controller!!.get()
}

/**
 * A MockWebServer dispatcher that answers the mobile API as the site does: the list with a CSRF
 * token, create, upload and delete, on recordings kept in memory. [down] makes it unreachable.
 */
class FakeSite : Dispatcher() {
    /**
     * Starts on a free local port as soon as the object is built, with this dispatcher answering
     * every request.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url: String get() = server.url("/").toString()
    val recordings = linkedMapOf<String, JSONObject>()
    /**
     * Volatile because tests set these flags while MockWebServer's threads read them.
     */
    @Volatile var down = false
    @Volatile var refuseUploads = false

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Closes the connection before any response, which the app sees as a network failure.
        if (down) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        // The id is the path text after the API prefix: /api/mobile/recordings/3 gives "3", and
        // the list path gives an empty string.
        val id = request.path!!.substringAfter("/api/mobile/recordings").removePrefix("/")
        // The map is shared with the test thread, so every answer is built under its lock.
        synchronized(recordings) {
            return when (request.method) {
                "GET" -> json(JSONObject().put("csrf_token", "token-1").put("recordings", JSONArray(recordings.values.toList())))
                "POST" -> {
                    // Ids follow the map size. For example, two stored recordings make the next id
                    // "3".
                    val newId = "${recordings.size + 1}"
                    // Reads a clone of the body buffer, leaving the recorded request's body intact
                    // for tests that read it after takeRequest.
                    val title = JSONObject(request.body.clone().readUtf8()).getJSONObject("recording").getString("title")
                    recordings[newId] = JSONObject().put("id", newId).put("title", title).put("status", "created")
                        .put("created_at_millis", System.currentTimeMillis()).put("has_audio", false)
                    // update_url points back at this server, so the upload arrives here as a
                    // PATCH.
                    json(JSONObject().put("id", newId).put("update_url", server.url("/api/mobile/recordings/$newId")).put("update_method", "PATCH"))
                }
                "PATCH" -> if (refuseUploads) MockResponse().setResponseCode(500) else {
                    // An unknown id is ignored but still answered with an empty JSON object.
                    recordings[id]?.put("has_audio", true)
                    json(JSONObject())
                }
                else -> { recordings.remove(id); MockResponse().setResponseCode(204) }
            }
        }
    }

    private fun json(obj: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(obj.toString())
}

/** MainActivity started as Android starts it, against a [FakeSite]; read and tapped through Compose. */
abstract class AppScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    protected val site = FakeSite()
    /**
     * Every launched scenario is collected here and closed after the test, so no activity outlives
     * it.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        site.server.shutdown()
    }

    /**
     * Without microphoneAllowed the permission stays ungranted, which the rationale test relies
     * on.
     */
    protected fun launch(microphoneAllowed: Boolean = false): ActivityScenario<MainActivity> {
        pointAppAt(site.url)
        if (microphoneAllowed) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /**
     * Passes once any node shows exactly this text within 10 s. Otherwise waitUntil throws.
     */
    protected fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
