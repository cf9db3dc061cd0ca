/*
 * Keeps a process-wide record of the task in progress and a bounded log of debug rows. Runners
 * call taskStarted, then taskUpdate as counters change, and taskFinished at the end, while screens
 * collect currentTask. event records a row locally at once and hands the HTTP post to a single
 * daemon thread. Posts therefore go out in call order, and a failed post is dropped without
 * reaching the caller.
 */
package com.zaltavio.nodeagent.owner

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Debug tap shared by every runner: the task that runs now, which the screens observe, and
 * events posted to `/node-ops/debug/{nodeId}`, of which the newest rows are kept here.
 */
object DeviceDebug {

    data class TaskInfo(
        val runId: String,
        val kind: String,
        val target: String = "",
        val totalBytes: Int = 0,
        val status: String = "running",
        val startedAtMs: Long = System.currentTimeMillis(),
        val bytesIn: Long = 0,
        val bytesOut: Long = 0,
        val elapsedSec: Int = 0,
        val input: String? = null,
        val framesExpected: Int = 0,
        val framesUploaded: Int = 0,
    )

    /**
     * Cap on kept rows; once it is passed, the oldest rows are removed first.
     */
    private const val MAX_ROWS = 200

    private val task = MutableStateFlow<TaskInfo?>(null)
    /**
     * A read-only view of the same flow, so only this object can set the task.
     */
    val currentTask: StateFlow<TaskInfo?> = task

    private val rows = ArrayDeque<DebugRow>()
    // One thread posts the events in order, so runners never wait on the registry.
    private val poster = Executors.newSingleThreadExecutor { r -> Thread(r, "debug-events").apply { isDaemon = true } }

    fun taskStarted(info: TaskInfo) {
        task.value = info
    }

    fun taskUpdate(change: (TaskInfo) -> TaskInfo) {
        // With no task set, the value stays null; the change applies only to an existing task.
        task.update { it?.let(change) }
    }

    fun taskFinished(status: String, error: String? = null) {
        // Only the status changes, so the finished task stays visible with its last counters until
        // the next taskStarted.
        task.update { it?.copy(status = status) }
        if (error != null) keep(DebugRow(System.currentTimeMillis(), "error", "task.$status", error))
    }

    /**
     * Copies under the lock, so callers get a snapshot while other threads keep adding rows.
     */
    fun recentRows(): List<DebugRow> = synchronized(rows) { rows.toList() }

    fun event(httpBase: String, nodeId: String, level: String, msg: String, fields: Map<String, Any?>) {
        val ts = System.currentTimeMillis()
        // Built once, then used both as the local row's text and nested inside the posted body.
        val fieldsJson = JSONObject(fields)
        keep(DebugRow(ts, level, msg, fieldsJson.toString()))
        val body = JSONObject().put("level", level).put("msg", msg).put("fields", fieldsJson).put("ts_ms", ts)
        poster.execute {
            runCatching {
                (URL(httpBase.trimEnd('/') + "/node-ops/debug/$nodeId").openConnection() as HttpURLConnection).use { conn ->
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading the response code sends the request and waits for the reply; the
                    // code itself is discarded.
                    conn.responseCode
                }
            }
        }
    }

    private fun keep(row: DebugRow) = synchronized(rows) {
        rows.addLast(row)
        // Each keep adds one row, so after every call the deque holds at most MAX_ROWS.
        while (rows.size > MAX_ROWS) rows.removeFirst()
    }
}
