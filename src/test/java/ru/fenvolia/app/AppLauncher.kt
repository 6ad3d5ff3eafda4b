package ru.fenvolia.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric, the Android host, starts MainActivity against the site at
 * -Dsite.url, prints what the screen shows and saves it as PNG, then records, pauses and saves,
 * records, pauses and discards, syncs, opens the site tab and the settings, as a user taps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun show(step: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("SCREEN $step: $texts")
        val png = File("target/screenshots/$step.png").apply { parentFile!!.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(index: Int) {
        rule.onAllNodes(hasClickAction())[index].performClick()
        Services.deliver()
    }

    private fun recordAndPause() {
        rule.onNodeWithContentDescription(app.getString(R.string.recording_screen_title)).performClick()
        Services.deliver()
        Thread.sleep(1_000)
        show("recording")
        tap(0)
        show("paused")
    }

    @Test
    fun start() {
        pointAppAt(System.getProperty("site.url") ?: "http://127.0.0.1:8765/")
        // The user allows the microphone when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.use {
            val loaded = listOf(R.string.recordings_list_empty, R.string.recordings_list_badge_synced, R.string.recordings_list_badge_server)
            rule.waitUntil(15_000) { loaded.any { rule.onAllNodes(hasText(app.getString(it))).fetchSemanticsNodes().isNotEmpty() } }
            show("start")
            recordAndPause()
            tap(2)
            waitForText(app.getString(R.string.recordings_list_badge_synced))
            show("saved")
            recordAndPause()
            tap(0)
            rule.waitUntil(15_000) { RecordingForegroundService.state.value == RecordingState.Idle }
            waitForText(app.getString(R.string.recordings_list_badge_synced))
            show("discarded")
            rule.onNodeWithTag("sync").performClick()
            show("synced")
            rule.onNodeWithText(app.getString(R.string.tab_site)).performClick()
            show("site")
            rule.onNodeWithContentDescription(app.getString(R.string.settings_open)).performClick()
            show("settings")
        }
    }
}
