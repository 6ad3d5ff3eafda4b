/*
 * Drives RecordingForegroundService directly with its action intents, with no activity, and reads
 * the shared RecordingForegroundService.state after each one. send passes the action through the
 * service's own send and then Services.deliver, so the command has run before the next line reads
 * state. FakeSite receives the create and upload requests that recording and saving cause.
 */
package ru.fenvolia.app

import android.app.Notification
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingForegroundServiceTest {
    private val site = FakeSite()

    @Before
    fun pointAtSite() = pointAppAt(site.url)

    @After
    fun stopServer() = site.server.shutdown()

    private fun send(action: String) {
        RecordingForegroundService.send(app, action)
        Services.deliver()
    }

    private val state get() = RecordingForegroundService.state.value

    @Test
    fun notificationStopActionSavesTheRecording() {
        send(RecordingForegroundService.ACTION_START)
        // The foreground notification the service posted, captured by the service shadow.
        val notification = shadowOf(Services.service()).lastForegroundNotification
        assertEquals("Идёт запись встречи", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        val stop = notification.actions.single()
        assertEquals("Остановить", stop.title)
        // Advances the main looper's clock by 2 s. At 16 bytes per recorded millisecond in
        // MicrophoneShadow, that gives a little over 32,000 bytes, above the 30,000 checked at the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Fires the stop action as a tap would. Its intent still needs delivering to the service.
        stop.actionIntent.send()
        Services.deliver()
        waitFor("delivery") { state == RecordingState.Done }
        val recording = site.recordings.values.single()
        assertTrue(recording.getString("title").startsWith("Встреча "))
        assertTrue(recording.getBoolean("has_audio"))
        assertTrue(PendingUploadStore.list(app, true).single().file.length() > 30_000)
    }

    @Test
    fun resumeLeavesThePausedTimeOut() {
        send(RecordingForegroundService.ACTION_START)
        send(RecordingForegroundService.ACTION_TOGGLE_PAUSE)
        val paused = state as RecordingState.Paused
        Thread.sleep(300)
        send(RecordingForegroundService.ACTION_TOGGLE_PAUSE)
        val resumed = state as RecordingState.Recording
        // Resuming keeps the original start time and accounts for the pause in pausedMillis
        // instead.
        assertEquals(paused.startedAtMillis, resumed.startedAtMillis)
        // The lower bound is the 300 ms sleep. The upper bound is the wall-clock time since the
        // pause began, read after the resume.
        assertTrue(resumed.pausedMillis in 300L..System.currentTimeMillis() - paused.pausedAtMillis)
        send(RecordingForegroundService.ACTION_TOGGLE_PAUSE)
        // Discard is sent while paused and must return the service to Idle.
        send(RecordingForegroundService.ACTION_DISCARD)
        assertEquals(RecordingState.Idle, state)
    }

    @Test
    fun refusedUploadEndsInErrorAndRetryDelivers() {
        // FakeSite answers the audio PATCH with 500, so the create succeeds but the upload fails.
        site.refuseUploads = true
        send(RecordingForegroundService.ACTION_START)
        // Saving only after the entry has its upload URL makes the error come from the upload, not
        // from a missing server record.
        waitFor("server record") { PendingUploadStore.list(app).single().uploadUrl != null }
        send(RecordingForegroundService.ACTION_SAVE)
        waitFor("error") { state is RecordingState.Error }
        site.refuseUploads = false
        // With uploads accepted again, retry must finish delivery and mark the local entry
        // delivered.
        send(RecordingForegroundService.ACTION_RETRY)
        waitFor("delivery") { state == RecordingState.Done }
        assertTrue(PendingUploadStore.list(app, true).single().delivered)
    }
}
