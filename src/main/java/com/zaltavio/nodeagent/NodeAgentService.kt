/*
 * Runs as a foreground service. On creation it posts an ongoing notification, starts the local
 * Gemma server and publishes its URL when the server starts. If the device is enrolled, it then
 * polls the registry for a pending task every two seconds. Each fetched task is launched as its
 * own child coroutine of the poll loop and routed by its kind string to the matching runner;
 * unknown kinds are only logged. onDestroy cancels the scope, stops the server and clears the
 * published URL.
 */
package com.zaltavio.nodeagent

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zaltavio.nodeagent.llm.GemmaServer
import com.zaltavio.nodeagent.onboarding.OnboardingState
import com.zaltavio.nodeagent.owner.AgentRunner
import com.zaltavio.nodeagent.owner.EnduranceRunner
import com.zaltavio.nodeagent.owner.PendingTask
import com.zaltavio.nodeagent.owner.PingPlayer
import com.zaltavio.nodeagent.owner.SampleRunner
import com.zaltavio.nodeagent.owner.SiteFetchRunner
import com.zaltavio.nodeagent.owner.use
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Ignores fields that PendingTask does not declare, so extra keys from the registry do not fail
 * decoding.
 */
private val pendingJson = Json { ignoreUnknownKeys = true }

/**
 * The node agent: an ongoing notification, the local LLM endpoint, and a loop that polls the
 * registry for this node's pending task and hands it to the runner for its kind.
 */
class NodeAgentService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var gemma: GemmaServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(this, McpApp.FG_CHANNEL_ID)
            .setContentTitle(getString(R.string.fg_notification_title))
            .setContentText(getString(R.string.fg_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // Called straight away in onCreate, since a service started with startForegroundService
        // must enter the foreground soon after it starts.
        startForeground(NOTIFICATION_ID, notification)

        // The local URL is published only when startSafe reports success; otherwise it keeps
        // whatever value it had.
        gemma = GemmaServer(this, GemmaServer.DEFAULT_MODEL_PATH).also {
            if (it.startSafe()) GemmaServer.localUrl = "http://127.0.0.1:${it.listeningPort}/"
        }

        val prefs = OnboardingState.prefs(this)
        val nodeId = prefs.getString(OnboardingState.KEY_NODE_ID, null)
        val httpBase = prefs.getString(OnboardingState.KEY_HTTP_BASE, null)
        // Without a stored id and base, the service stays up with its notification and local
        // server but never polls.
        if (nodeId == null || httpBase == null) return
        scope.launch {
            while (isActive) {
                // Each task runs on its own; the runners drop a run id they already have.
                fetchPending(httpBase, nodeId)?.let { task -> launch { dispatch(httpBase, nodeId, task) } }
                delay(PENDING_POLL_MS)
            }
        }
    }

    /**
     * Sticky, so the system recreates the service after killing it, which reruns onCreate and
     * restarts the poll loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cancelling first stops the poll and any running dispatches before the server is stopped
        // and its URL cleared.
        scope.cancel()
        gemma?.stopSafe()
        GemmaServer.localUrl = ""
        super.onDestroy()
    }

    /**
     * Routes by the exact kind string. The runIfNeeded runners are the ones the poll loop's
     * comment relies on to drop a run id they already have, when a task comes back on several
     * polls.
     */
    private suspend fun dispatch(httpBase: String, nodeId: String, task: PendingTask) {
        when (task.kind) {
            "agent.run" -> AgentRunner.runIfNeeded(httpBase, nodeId, task)
            "endurance-burn" -> EnduranceRunner.runIfNeeded(this, httpBase, nodeId, task)
            "sample" -> SampleRunner.runIfNeeded(this, httpBase, nodeId, task)
            "site.fetch" -> SiteFetchRunner.runIfNeeded(httpBase, nodeId, task)
            "ping" -> PingPlayer.ringOnce(this, httpBase, nodeId)
            else -> Log.w(McpApp.TAG, "agent.unknown_kind kind=${task.kind} run_id=${task.runId}")
        }
    }

    /** GET the pending task; null when there is none (204 or an empty body) or on failure. */
    private fun fetchPending(httpBase: String, nodeId: String): PendingTask? = runCatching {
        (URL(httpBase.trimEnd('/') + "/node-ops/sample/pending/$nodeId").openConnection() as HttpURLConnection).use { conn ->
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Any code other than 200, including 204, means no task.
            if (conn.responseCode != 200) return@runCatching null
            val body = conn.inputStream.bufferedReader().readText()
            // A malformed body throws inside runCatching, and getOrNull turns that into null, the
            // same as no task.
            if (body.isBlank()) null else pendingJson.decodeFromString(PendingTask.serializer(), body)
        }
    }.getOrNull()

    companion object {
        private const val NOTIFICATION_ID = 1
        // Two seconds between polls. A slow fetch adds to this, since connect and read may each
        // take up to five seconds.
        private const val PENDING_POLL_MS = 2_000L
    }
}
