/*
 * Tests RecordingsRepository against FakeSite without any UI: refresh filling rows and the cache,
 * retryPendingUploads taking a local entry through list, create and upload, and discardOnServer
 * sending a delete. The repository's network work finishes on other threads. Results are therefore
 * awaited with waitFor, and requests are read back in arrival order from MockWebServer's
 * takeRequest queue.
 */
package ru.fenvolia.app

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingsRepositoryTest {
    private val site = FakeSite()

    @After
    fun stopServer() = site.server.shutdown()

    private fun repository(): RecordingsRepository {
        // Sets the base URL before the repository is built, so it talks to this test's server.
        pointAppAt(site.url)
        return RecordingsRepository(app)
    }

    private fun serverRecording(id: String, title: String) {
        // duration_seconds 61.5 lets the row's parsed duration be checked exactly.
        site.recordings[id] = JSONObject().put("id", id).put("title", title).put("status", "uploaded")
            .put("duration_seconds", 61.5).put("created_at_millis", 1_000L).put("has_audio", true)
    }

    @Test
    fun refreshFillsRowsFromServerAndSavesCache() {
        serverRecording("5", "Планёрка")
        val repository = repository()
        repository.refresh()
        waitFor("rows") { repository.rows.value.isNotEmpty() }
        val row = repository.rows.value.single()
        assertEquals("Планёрка", row.title)
        assertEquals(61.5, row.durationSeconds!!, 0.0)
        // A server-only recording: present on the server with audio, absent locally.
        assertTrue(row.isServerPresent && row.hasServerAudio && !row.isLocalPresent)
        assertEquals(listOf("5"), RemoteRecordingsCache.load(app).map { it.id })
    }

    @Test
    fun retryCreatesUploadsPublishesAndMarksDelivered() {
        val file = PendingUploadStore.fileFor(app, "local-1").apply { writeBytes(ByteArray(100)) }
        PendingUploadStore.add(app, PendingUpload("local-1", file))
        val repository = repository()
        repository.retryPendingUploads()
        waitFor("delivery") { PendingUploadStore.list(app).isEmpty() }
        // Order of requests: the list GET that supplies the CSRF token, the create POST, then the
        // audio PATCH to the update_url that FakeSite returned.
        val (list, create, upload) = List(3) { site.server.takeRequest() }
        assertEquals("GET", list.method)
        assertEquals("POST", create.method)
        // The token from the list response must be sent back on the create.
        assertEquals("token-1", create.getHeader("X-CSRF-Token"))
        assertTrue(create.body.readUtf8().contains("Встреча 20"))
        // FakeSite numbers new recordings from size + 1, so the first create on an empty site gets
        // id 1.
        assertEquals("PATCH /api/mobile/recordings/1", "${upload.method} ${upload.path}")
        // The audio travels as the multipart part recording[audio], with a file name made from the
        // local id plus .m4a.
        assertTrue(upload.body.readUtf8().contains("name=\"recording[audio]\"; filename=\"local-1.m4a\""))
        // The publish step shows up as exactly one insert through the ContentResolver.
        assertEquals(1, shadowOf(app.contentResolver).insertStatements.size)
        waitFor("synced row") { repository.rows.value.singleOrNull()?.run { isServerPresent && isLocalPresent && !isUploading } == true }
    }

    @Test
    fun discardOnServerSendsTheDeleteWithTheToken() {
        serverRecording("3", "Лишняя")
        val repository = repository()
        repository.refresh()
        waitFor("rows") { repository.rows.value.isNotEmpty() }
        // Drops the list GET from the queue, so the next request taken is the delete.
        site.server.takeRequest()
        repository.discardOnServer("3")
        // The delete is sent asynchronously, hence the 10 s timeout. takeRequest gives null on
        // timeout, and !! then fails the test.
        val delete = site.server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("DELETE /api/mobile/recordings/3", "${delete.method} ${delete.path}")
        assertEquals("token-1", delete.getHeader("X-CSRF-Token"))
    }
}
