/*
 * Robolectric UI tests of MainActivity's main screen, run through Compose against the FakeSite and
 * the launch and waitForText helpers that AppScreenTest provides. Each test seeds server
 * recordings in site.recordings, local entries in PendingUploadStore or the saved list before
 * launch, so the first load sees them. It then taps nodes found by their Russian text or content
 * description and checks the result. The tests cover the merged server and local list, the saved
 * list when the server is down, the site tab's WebView, theme persistence across launches and the
 * network-check switch.
 */
package ru.fenvolia.app

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppScreenTest() {
    /**
     * Stores a recording the way FakeSite lists it. It must be called before launch or a refresh,
     * or the screen never fetches it.
     */
    private fun serverRecording(id: String, title: String) {
        site.recordings[id] = JSONObject().put("id", id).put("title", title).put("created_at_millis", 1_000L).put("has_audio", true)
    }

    @Test
    fun startShowsServerAndLocalRowsWithTheirBadges() {
        serverRecording("1", "Только на сервере")
        serverRecording("2", "На обеих сторонах")
        // Local upload "a" is linked to server recording "2" and marked delivered, so "2" should
        // count as present on both sides. Its file gets 10 bytes.
        val file = PendingUploadStore.fileFor(app, "a").apply { writeBytes(ByteArray(10)) }
        PendingUploadStore.add(app, PendingUpload("a", file, serverRecordingId = "2", uploadUrl = "u", delivered = true))
        // Upload "b" has no server id and its file is given no bytes, so it stands for a recording
        // that has not reached the server.
        PendingUploadStore.add(app, PendingUpload("b", PendingUploadStore.fileFor(app, "b")))
        launch()
        // The list arrives asynchronously, so the test waits for a server title before asserting
        // anything.
        waitForText("Только на сервере")
        rule.onNodeWithText("Записи").assertExists()
        rule.onNodeWithText("Сайт").assertExists()
        rule.onNodeWithContentDescription("Открыть настройки").assertExists()
        // Status texts expected across the three rows: on server, synced, and the new recording
        // with its uploading badge.
        rule.onNodeWithText("На сервере").assertExists()
        rule.onNodeWithText("Синхронизирована").assertExists()
        rule.onNodeWithText("Новая запись").assertExists()
        rule.onNodeWithText("Загружается").assertExists()
    }

    @Test
    fun unreachableServerShowsSavedListErrorAndRetry() {
        // Fills the saved list before launch, so the screen has something to show when the server
        // cannot be reached.
        RemoteRecordingsCache.save(app, listOf(MobileApi.RemoteRecording("7", "Из кэша", "uploaded", "upload", null, 5L, true)))
        // While down is set, FakeSite drops every connection at once, so the first refresh fails.
        site.down = true
        launch()
        waitForText("Сервер недоступен, показан сохранённый список")
        rule.onNodeWithText("Из кэша").assertExists()
        // The server comes back with a recording the cache lacks. The retry tap must fetch again
        // and clear the offline notice.
        site.down = false
        serverRecording("8", "Свежая")
        rule.onNodeWithText("Обновить").performClick()
        waitForText("Свежая")
        rule.onNodeWithText("Сервер недоступен, показан сохранённый список").assertDoesNotExist()
    }

    @Test
    fun siteTabLoadsTheBaseUrl() {
        val scenario = launch()
        rule.onNodeWithText("Сайт").performClick()
        rule.waitForIdle()
        // The WebView sits inside the Compose hierarchy, so it is found by walking the decor view.
        // Its shadow records the last URL passed to loadUrl.
        scenario.onActivity { activity ->
            val webView = findWebView(activity.window.decorView)!!
            assertEquals(site.url, shadowOf(webView).lastLoadedUrl)
            assertEquals(true, webView.settings.javaScriptEnabled)
        }
    }

    /**
     * Depth-first search of the view tree. It returns the first WebView it meets, or null, which
     * the caller's !! turns into a failure.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun themeChosenInSettingsIsAppliedAndKept() {
        // Status bar colour expected under the dark theme. It is checked right after the choice
        // and again in a fresh launch, which proves the choice is stored.
        val darkStatusBar = 0xFF202326.toInt()
        // use closes this first scenario before the second launch, so the second activity can only
        // get the theme from saved settings.
        launch().use { scenario ->
            rule.onNodeWithContentDescription("Открыть настройки").performClick()
            rule.onNodeWithText("Тёмная").performClick()
            rule.waitForIdle()
            scenario.onActivity { assertEquals(darkStatusBar, it.window.statusBarColor) }
            rule.onNodeWithContentDescription("Назад").performClick()
            rule.onNodeWithText("Записи").assertExists()
        }
        launch().onActivity { assertEquals(darkStatusBar, it.window.statusBarColor) }
    }

    @Test
    fun networkCheckSwitchStopsAndStartsTheMonitor() {
        launch()
        // Read through the ConnectivityManager shadow: after launch the app must have registered
        // exactly one network callback.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        assertEquals(1, connectivity.networkCallbacks.size)
        rule.onNodeWithContentDescription("Открыть настройки").performClick()
        // Relies on the settings screen having a single toggleable node. onNode fails if more than
        // one matches.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        // Switching it off must both unregister the callback and store the setting.
        assertEquals(0, connectivity.networkCallbacks.size)
        assertFalse(SettingsPreference.isNetworkCheckEnabled(app))
    }
}
