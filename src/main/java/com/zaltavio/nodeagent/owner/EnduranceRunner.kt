/*
 * Runs a timed CPU burn job that repeatedly hashes a 64 KiB buffer with SHA-256 until the
 * requested duration passes. Progress goes out through Log, DeviceDebug events and task updates,
 * and checkpoint POSTs to the HTTP base. runIfNeeded decides whether to start and holds the
 * running flag. runLoop does the hashing, and about once a second it reports and polls the cancel
 * list through the HTTP helpers. Every network failure in those helpers is swallowed, so reporting
 * problems never stop or fail the run.
 */
package com.zaltavio.nodeagent.owner

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * endurance-burn task runner.
 *
 * Repeatedly SHA-256 hashes a scratch buffer until the requested
 * duration elapses, posting a checkpoint to core about once a second,
 * emitting DeviceDebug events on start / checkpoint / done / cancelled,
 * and honoring the owner cancel list at each checkpoint.
 */
object EnduranceRunner {

    /**
     * Process-wide flag, since this is an object, so at most one endurance loop runs at a time;
     * set by compareAndSet and cleared in runIfNeeded's finally.
     */
    private val running = AtomicBoolean(false)
    // Guard against duplicate starts when the same run_id is delivered again.
    @Volatile private var lastRunID: String? = null

    /**
     * Execute one endurance job on Dispatchers.Default.
     *
     * Returns true right away when this run_id was already started, false
     * when another endurance job is still running, and otherwise the
     * result of the run (true when it finished, false when cancelled).
     */
    suspend fun runIfNeeded(
        ctx: Context,
        httpBase: String,
        nodeId: String,
        task: PendingTask,
    ): Boolean {
        // This check comes before the busy check, so a repeated run_id returns true even if that
        // earlier run was cancelled or is still going.
        if (lastRunID == task.runId) return true
        if (!running.compareAndSet(false, true)) {
            return false
        }
        // Set before the loop starts, so a redelivery during the run hits the duplicate path above
        // instead of the busy path.
        lastRunID = task.runId
        try {
            // The caller suspends until runLoop returns, and its Boolean becomes the result.
            return withContext(Dispatchers.Default) {
                runLoop(ctx, httpBase, nodeId, task)
            }
        } finally {
            // Runs on normal return, exception or coroutine cancellation, so a failed run cannot
            // leave the runner blocked.
            running.set(false)
        }
    }

    private suspend fun runLoop(
        ctx: Context,
        httpBase: String,
        nodeId: String,
        task: PendingTask,
    ): Boolean {
        val input = task.input ?: ""
        // A missing or non-numeric duration_ms falls back to 60 s.
        val durationMs = extractParam(input, "duration_ms")?.toLongOrNull() ?: 60_000L
        val intensity = extractParam(input, "intensity") ?: "medium"
        // Clamped to 1..8 and used only in the log, the start event and the TaskInfo string.
        val threads = task.numFrames.coerceIn(1, 8)  // numFrames doubles as threads

        Log.i("", "endurance.start run_id=${task.runId} duration_ms=$durationMs intensity=$intensity threads=$threads")
        DeviceDebug.event(httpBase, nodeId, "info", "endurance.start",
            mapOf("run_id" to task.runId, "duration_ms" to durationMs,
                  "intensity" to intensity, "threads" to threads))

        val taskInfo = DeviceDebug.TaskInfo(
            task.runId,
            "endurance-burn",
            "${durationMs / 1000}$intensity$threads",
            (durationMs / 1000).toInt(),
            "running",
            System.currentTimeMillis(),
        )
        DeviceDebug.taskStarted(taskInfo)
        // An initial 0% checkpoint is sent before any hashing.
        postCheckpoint(httpBase, task.runId, 0, 0L, 0L, "running", null)

        val started = SystemClock.elapsedRealtime()
        val md = MessageDigest.getInstance("SHA-256")
        // Each iteration hashes the whole buffer, so bytesHashed grows by 65,536 per pass.
        val buf = ByteArray(64 * 1024)
        Random().nextBytes(buf)  // random initial contents

        val checkpointIntervalMs = 1000L

        var iters = 0L
        var bytesHashed = 0L
        var lastCheckpointMs = 0L
        var lastCheckpointBytes = 0L
        var lastDigest = ""

        while (true) {
            // One SHA-256 hash cycle over the buffer.
            md.reset()
            // Fold the iteration count into the buffer so each digest differs.
            for (i in buf.indices) {
                // XORs every byte with the low byte of the iteration count. Pass 0 leaves the
                // buffer as is; on pass 3, byte 0x0F becomes 0x0C.
                buf[i] = (buf[i].toInt() xor (iters and 0xFF).toInt()).toByte()
            }
            val digest = md.digest(buf)
            bytesHashed += buf.size
            iters++
            if (iters % 64L == 0L) {
                // iters has already been incremented, so this samples the first 8 digest bytes on
                // iterations 64, 128 and so on; the first samples before 64 passes report an empty
                // digest.
                lastDigest = digest.take(8).joinToString("") { "".format(it) }
            }

            val nowMs = SystemClock.elapsedRealtime()
            val elapsed = nowMs - started
            // The first pass always ticks because lastCheckpointMs starts at 0. After that, a tick
            // comes once at least 1000 ms have passed since the last one.
            val shouldTick = lastCheckpointMs == 0L ||
                (nowMs - lastCheckpointMs) >= checkpointIntervalMs

            if (shouldTick) {
                // coerceAtLeast(1) guards against division by zero when duration_ms is 0. The cap
                // of 99 keeps 100 for the final checkpoint. For example, 30,000 ms elapsed of
                // 60,000 gives 50.
                val pct = (100 * elapsed / durationMs.coerceAtLeast(1)).toInt().coerceIn(0, 99)
                // The first tick has no previous checkpoint, so it reports a rate of 0.
                val rate = if (lastCheckpointMs > 0) {
                    val sinceLast = (nowMs - lastCheckpointMs).coerceAtLeast(1)
                    // Subtract what we'd already counted at the last
                    // checkpoint so the rate is per-interval, not
                    // cumulative since t=0.
                    val bytesSince = bytesHashed - lastCheckpointBytes
                    // For example, 50 passes (3,276,800 bytes) over 1000 ms gives 3,276,800 B/s,
                    // which is logged as 3200 KB/s.
                    1000 * bytesSince / sinceLast
                } else 0L

                // Sample system health at every checkpoint.
                val sh = SystemHealth.sample(ctx)

                Log.i("", "endurance.checkpoint run_id=${task.runId}$pct bytes=$bytesHashed " +
                    "rate=${rate / 1024}KB/s iters=$iters cpu_proc=${sh.cpuProcessOneCorePct}% ram_proc=${sh.ramProcess}")
                DeviceDebug.event(httpBase, nodeId, "info", "endurance.checkpoint", mapOf(
                    "run_id" to task.runId, "" to pct, "iters" to iters,
                    "bytes_hashed" to bytesHashed, "hash_rate_KBps" to (rate / 1024),
                    "digest_first8" to lastDigest,
                    "cpu_proc_pct" to sh.cpuProcessOneCorePct,
                    "ram_proc_bytes" to sh.ramProcess,
                ))
                postCheckpoint(httpBase, task.runId, pct, bytesHashed, rate, "running", null)
                // Both bytesIn and bytesOut are set to the cumulative hashed byte count.
                DeviceDebug.taskUpdate { it.copy(elapsedSec = (elapsed / 1000).toInt(),
                    bytesIn = bytesHashed, bytesOut = bytesHashed) }

                // These two values are the baseline for the next tick's per-interval rate.
                lastCheckpointMs = nowMs
                lastCheckpointBytes = bytesHashed

                // Cooperative cancel — checked only at checkpoint time.
                if (isCancelled(httpBase, nodeId, task.runId)) {
                    Log.i("", "endurance.cancelled run_id=${task.runId} after_ms=$elapsed")
                    DeviceDebug.event(httpBase, nodeId, "warn", "endurance.cancelled",
                        mapOf("run_id" to task.runId, "after_ms" to elapsed,
                              "iters" to iters, "bytes_hashed" to bytesHashed))
                    // The cancelled status is reported before the acknowledgement, so the
                    // checkpoint shows the final state even if the ack fails.
                    postCheckpoint(httpBase, task.runId, pct, bytesHashed, rate,
                                   "cancelled", "owner-cancel after $elapsed")
                    DeviceDebug.taskFinished("error", "cancelled by owner")
                    ackCancel(httpBase, nodeId, task.runId)
                    // Cancel latency is up to the 1 s tick interval plus the poll's own connect
                    // and read time.
                    return false
                }
            }

            // This comes after the tick, so the pass that crosses the duration can still send one
            // last running checkpoint.
            if (elapsed >= durationMs) break

            // Yield to the scheduler every 32 iterations.
            if (iters % 32L == 0L) delay(1L)
        }

        val finalElapsed = SystemClock.elapsedRealtime() - started
        // Unlike the per-interval checkpoint rate, this is the average over the whole run.
        val rate = bytesHashed * 1000 / finalElapsed.coerceAtLeast(1)
        Log.i("", "endurance.done run_id=${task.runId} iters=$iters bytes=$bytesHashed " +
            "elapsed=${finalElapsed}ms rate=${rate / 1024}")
        DeviceDebug.event(httpBase, nodeId, "info", "endurance.done", mapOf(
            "run_id" to task.runId, "iters" to iters, "bytes_hashed" to bytesHashed,
            "elapsed_ms" to finalElapsed, "hash_rate_KBps" to (rate / 1024),
            "final_digest_first8" to lastDigest))
        // The done status is reported as 100%.
        postCheckpoint(httpBase, task.runId, 100, bytesHashed, rate, "done", null)
        DeviceDebug.taskFinished("done")
        return true
    }

    // ── HTTP helpers ───────────────────────────────────────────────────

    private fun postCheckpoint(
        httpBase: String,
        runId: String,
        pct: Int,
        bytesHashed: Long,
        rate: Long,
        status: String,
        errorMsg: String?,
    ) {
        // Connection and HTTP errors are discarded, and the response body is never read.
        runCatching {
            val url = "${httpBase.trimEnd(*charArrayOf())}/node-ops/endurance/checkpoint"
            val body = JSONObject()
            body.put("run_id", runId)
            body.put("progress_pct", pct)
            body.put("bytes_hashed", bytesHashed)
            body.put("hash_rate_bytes_per_s", rate)
            body.put("status", status)
            if (errorMsg != null) body.put("error_msg", errorMsg)
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status.
                conn.responseCode
            } finally {
                runCatching { conn.disconnect() }
            }
        }
    }

    private fun isCancelled(httpBase: String, nodeId: String, runId: String): Boolean {
        return runCatching {
            // Any exception or non-200 status gives false, so an unreachable server lets the run
            // continue.
            val url = "${httpBase.trimEnd(*charArrayOf())}/node-ops/cancel-list/$nodeId"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            try {
                // runCatching is inline, so this returns from isCancelled itself.
                if (conn.responseCode != 200) return false
                val body = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().readText()
                // This is a plain substring test for the quoted run_id anywhere in the body, with
                // no JSON parsing.
                body.contains("\"$runId\"")
            } finally {
                runCatching { conn.disconnect() }
            }
        }.getOrDefault(false)
    }

    private fun ackCancel(httpBase: String, nodeId: String, runId: String) {
        runCatching {
            val url = "${httpBase.trimEnd(*charArrayOf())}/node-ops/cancel-ack/$nodeId/$runId"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.doOutput = true
            conn.setRequestProperty("Content-Length", "0")
            try {
                // Closing the empty output stream sends the zero-length POST body.
                conn.outputStream.close()
                conn.responseCode
            } finally {
                runCatching { conn.disconnect() }
            }
        }
    }

    /** Pull a `key=value` token out of the input string. */
    private fun extractParam(input: String, key: String): String? {
        for (part in input.split(*charArrayOf())) {
            val eq = part.indexOf('=')
            // Tokens with no '=' or a leading '=' are skipped.
            if (eq <= 0) continue
            // The first matching key wins, and the value is everything after the first '=', so
            // "duration_ms=5000" yields "5000".
            if (part.substring(0, eq) == key) return part.substring(eq + 1)
        }
        return null
    }
}
