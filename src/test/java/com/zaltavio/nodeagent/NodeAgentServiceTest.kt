/*
 * Runs NodeAgentService under Robolectric against the in-memory registry stub. A node is enrolled
 * before each test and the service is destroyed after it. Each test queues one task kind for
 * node-1 through the stub, then polls three things until the service has fetched, run, reported
 * and released the task: the stub's posted bodies, its served count and the node's pending slot.
 * DeviceDebug's current task is checked as the service's own record of the outcome. Tests whose
 * work waits on device time advance the main looper one second per poll.
 */
package com.zaltavio.nodeagent

import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import com.zaltavio.nodeagent.llm.GemmaServer
import com.zaltavio.nodeagent.owner.DeviceDebug
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeAgentServiceTest : AppTest() {
    private lateinit var node: registry.RegistryStub.Node
    private lateinit var service: ServiceController<NodeAgentService>

    @Before
    fun startService() {
        node = enrolled()
        service = Robolectric.buildService(NodeAgentService::class.java).create()
    }

    @After
    fun stopService() {
        service.destroy()
    }

    /**
     * Bodies are read under the stub's monitor, which its synchronized serve holds while storing
     * them.
     */
    private fun posted(path: String): ByteArray? = synchronized(stub) { stub.posted[path] }

    /**
     * The node's tasks count rises only when the stub finishes a run as complete. That happens on
     * an agent or site result, a "done" sample status, a "done" endurance checkpoint or the
     * find-phone ack. Cancelled or failed runs leave it unchanged.
     */
    private fun served() = synchronized(stub) { node.tasks }

    @Test
    fun showsTheOngoingNotificationOnTheAppsChannel() {
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(McpApp.FG_CHANNEL_ID, notification.channelId)
        assertEquals(ctx.getString(R.string.fg_notification_title), shadowOf(notification).contentTitle)
    }

    @Test
    fun agentRunIsAnsweredByTheLocalModelAndPosted() {
        val model = File.createTempFile("gemma", ".task").apply { RandomAccessFile(this, "rw").use { it.setLength(1_000_000) } }
        val gemma = GemmaServer(ctx, model.path, port = 0)
        assertTrue(gemma.startSafe())
        // localUrl is shared static state. It points at this test's server and is cleared in
        // finally, so later tests do not reach a stopped port.
        GemmaServer.localUrl = "http://127.0.0.1:${gemma.listeningPort}/"
        try {
            val runId = stub.queue("node-1", "agent.run", """{"capability":"chat","prompt":"say hello","context":"be brief"}""")
            eventually { posted("/agent/result/$runId/text") != null }
            val result = JSONObject(String(posted("/agent/result/$runId/text")!!))
            // The context comes before the prompt in the reply: "be brief" then "say hello".
            assertEquals("[${model.name}] be brief say hello", result.getString("response"))
            assertTrue(result.getJSONObject("telemetry").has("execMs"))
            // The agent result completes the run in the stub, which raises the served count to 1
            // and empties the pending slot.
            eventually { served() == 1L && node.pending == null }
        } finally {
            GemmaServer.localUrl = ""
            gemma.stopSafe()
        }
    }

    @Test
    fun enduranceBurnCheckpointsAndStopsOnTheOwnersCancel() {
        val runId = stub.queue("node-1", "endurance-burn", "duration_ms=60000")
        // The first checkpoint shows the burn is running before any cancel is added.
        eventually { posted("endurance/$runId") != null }
        assertEquals("running", DeviceDebug.currentTask.value?.status)
        // Added under the stub's lock because the stub reads the cancel list from its server
        // thread.
        synchronized(stub) { node.cancels += runId }
        // The runner checks the cancel list once a (device) second.
        eventually {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            JSONObject(String(posted("endurance/$runId")!!)).getString("status") == "cancelled"
        }
        // The cancel-ack removes the id from the list. The "cancelled" checkpoint frees the
        // pending slot without counting the run as served.
        eventually { synchronized(stub) { node.cancels.isEmpty() && node.pending == null } }
        // A cancelled burn is expected to be recorded locally with status error.
        assertEquals("error", DeviceDebug.currentTask.value?.status)
        assertEquals(0L, served())
    }

    @Test
    fun enduranceBurnRunsItsDurationThenReportsDone() {
        // With duration_ms=2000, a few one-second idles of the main looper are expected to carry
        // the burn to its end. It then reports done at 100 percent and counts as served.
        val runId = stub.queue("node-1", "endurance-burn", "duration_ms=2000")
        eventually {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            posted("endurance/$runId")?.let { JSONObject(String(it)).getString("status") } == "done"
        }
        assertEquals(100, JSONObject(String(posted("endurance/$runId")!!)).getInt("progress_pct"))
        assertEquals(1L, served())
    }

    @Test
    fun sampleUploadsEachFrameThenDone() {
        // The registry answers no poll until the retriever knows the video this run downloads.
        val runId = synchronized(stub) {
            stub.queue("node-1", "sample", stub.base + "/my/onboard", numFrames = 2).also { runId ->
                val scratch = File(ctx.cacheDir, "sample-$runId.bin").absolutePath
                // A duration of 2000 ms with frames at 0 and 2,000,000 µs gives the two frames
                // that numFrames = 2 asks for.
                ShadowMediaMetadataRetriever.addMetadata(scratch, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
                val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
                ShadowMediaMetadataRetriever.addFrame(scratch, 0L, frame)
                ShadowMediaMetadataRetriever.addFrame(scratch, 2_000_000L, frame)
            }
        }
        eventually { posted("/sample/result/$runId/status") != null }
        assertEquals("done", JSONObject(String(posted("/sample/result/$runId/status")!!)).getString("status"))
        // Frame posts are stored without completing the run; only the "done" status completes it,
        // which is why served reaches 1 only afterwards.
        assertTrue(posted("/sample/result/$runId/frame/0")!!.isNotEmpty())
        assertTrue(posted("/sample/result/$runId/frame/1")!!.isNotEmpty())
        assertEquals(2, DeviceDebug.currentTask.value?.framesUploaded)
        eventually { served() == 1L && node.pending == null }
    }

    @Test
    fun sampleOfANonVideoReportsAnError() {
        // No metadata is registered for this run's scratch file, and the downloaded page is HTML
        // rather than video, so reading the duration fails.
        val runId = stub.queue("node-1", "sample", stub.base + "/my/onboard", numFrames = 2)
        eventually { posted("/sample/result/$runId/status") != null }
        val status = JSONObject(String(posted("/sample/result/$runId/status")!!))
        assertEquals("error", status.getString("status"))
        assertTrue(status.getString("error_msg").startsWith("could not read duration"))
        eventually { node.pending == null }
        // An error status does not complete the run in the stub, so the served count stays 0 even
        // after the pending slot is freed.
        assertEquals(0L, served())
    }

    @Test
    fun siteFetchPostsTheRawBytes() {
        val runId = stub.queue("node-1", "site.fetch", """{"slug":"demo","raw_url":"${stub.base}/my/onboard"}""")
        eventually { posted("/site-host/result/$runId") != null }
        // The stub serves /my/onboard as a small HTML page whose heading is "Add a device".
        assertTrue(String(posted("/site-host/result/$runId")!!).contains("Add a device"))
        eventually { served() == 1L && node.pending == null }
    }

    @Test
    fun siteFetchOfAMissingPagePostsNothing() {
        // The stub answers this path with 404. The run is expected to end with nothing posted and
        // an error recorded locally.
        val runId = stub.queue("node-1", "site.fetch", """{"raw_url":"${stub.base}/no/such/page"}""")
        eventually { node.pending == null }
        assertNull(posted("/site-host/result/$runId"))
        assertEquals("error", DeviceDebug.currentTask.value?.status)
    }

    @Test
    fun pingRingsAtFullVolumeThenRestoresIt() {
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // The ring volume starts at 2 so that both the raise to maximum and the restore are
        // observable.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        stub.queue("node-1", "ping", null)
        // The stub counts a ping as served only when the find-phone ack arrives, which completes
        // the pending run.
        eventually { served() == 1L }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))
        eventually { audio.getStreamVolume(AudioManager.STREAM_RING) == 2 }
        // The end of the ring is expected as a debug event whose msg is ping.ring.end.
        assertFalse(synchronized(stub) { stub.events.none { it.getString("msg") == "ping.ring.end" } })
    }

    @Test
    fun pingCutShortByTheServiceStoppingStillRestoresTheVolume() {
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        stub.queue("node-1", "ping", null)
        eventually { served() == 1L }
        // Stopping the service while it is still ringing is expected to put the saved volume back
        // rather than leave it at maximum.
        service.destroy()
        // Well before the five seconds of ringing are over.
        eventually(timeoutMs = 2_000) { audio.getStreamVolume(AudioManager.STREAM_RING) == 2 }
    }
}
