/*
 * Robolectric tests of the whole recording flow from the main screen. A tap on the record button
 * sends start intents, which Services.deliver hands to a real RecordingForegroundService. The
 * recording screen's round buttons are then tapped by position. Every tap is followed by
 * Services.deliver, or the service never sees the command. The tests check the permission
 * rationale, pause and save, discard, and an offline save that syncs later.
 */
package ru.fenvolia.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingFlowTest : AppScreenTest() {
    private fun tapRecord() {
        rule.onNodeWithContentDescription("Запись встречи").performClick()
        Services.deliver()
    }

    /** The recording screen's round buttons: pause alone while recording; discard, resume, save while paused. */
    private fun tapRound(index: Int) {
        // Picks the index-th clickable node in the whole tree. The indexes hold only while the
        // recording screen's round buttons are the only clickable nodes.
        rule.onAllNodes(hasClickAction())[index].performClick()
        Services.deliver()
    }

    /**
     * Robolectric shows no system dialog, so a refusal is answered by hand with the last request's
     * code and permissions.
     */
    private fun refusePermission(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        val request = shadowOf(it).lastRequestedPermission
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun refusedPermissionShowsRationaleAndGrantedStartsRecording() {
        val scenario = launch()
        tapRecord()
        refusePermission(scenario)
        rule.onNodeWithText("Чтобы записывать встречи, разрешите доступ к микрофону.").assertExists()
        // The permission is granted through the shadow before the allow tap, so the app's next
        // check succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Разрешить").performClick()
        Services.deliver()
        assertTrue(RecordingForegroundService.state.value is RecordingState.Recording)
        // The elapsed-time text is matched by its "00:" part, whatever the seconds are.
        rule.onNodeWithText("00:", substring = true).assertExists()
        // Index 0 pauses while recording, then means discard once paused. So two taps at 0 throw
        // the recording away and leave the empty list.
        tapRound(0)
        tapRound(0)
        waitForText("Записей пока нет")
    }

    @Test
    fun recordPauseResumeSaveEndsWithTheRowSynced() {
        launch(microphoneAllowed = true)
        waitForText("Записей пока нет")
        tapRecord()
        // Sequence: pause, check the paused label, resume at index 1, pause again, then save at
        // index 2.
        tapRound(0)
        rule.onNodeWithText("Пауза").assertExists()
        tapRound(1)
        tapRound(0)
        tapRound(2)
        waitForText("Синхронизирована")
        assertTrue(site.recordings.values.single().getString("title").startsWith("Встреча "))
    }

    @Test
    fun discardLeavesNoRowAndDeletesTheServerRecord() {
        launch(microphoneAllowed = true)
        waitForText("Записей пока нет")
        tapRecord()
        // Waits until the service has created the server record, so the discard has something
        // there to delete.
        rule.waitUntil(10_000) { site.recordings.isNotEmpty() }
        tapRound(0)
        tapRound(0)
        waitForText("Записей пока нет")
        // Neither the server nor the local store may keep anything after a discard.
        assertTrue(site.recordings.isEmpty())
        assertTrue(PendingUploadStore.list(app, true).isEmpty())
    }

    @Test
    fun offlineSaveStaysLocalAndUploadingUntilSync() {
        // Set before launch, so neither the list load nor the upload can reach FakeSite.
        site.down = true
        launch(microphoneAllowed = true)
        tapRecord()
        tapRound(0)
        tapRound(2)
        waitForText("Загружается")
        rule.onNodeWithText("Новая запись").assertExists()
        site.down = false
        // With the server back, a tap on the sync control should upload the saved recording and
        // turn the row synced.
        rule.onNodeWithTag("sync").performClick()
        waitForText("Синхронизирована")
    }
}
