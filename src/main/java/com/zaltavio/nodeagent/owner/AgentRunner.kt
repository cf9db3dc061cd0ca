/*
 * Runs one agent task at a time. runIfNeeded checks a remembered run id and an atomic in-flight
 * flag, then runs runAgent on the IO dispatcher. runAgent parses the task input, samples device
 * health before and after, and picks a backend: an HTTP endpoint if one is configured, otherwise a
 * canned reply. It posts the reply, or an error string if the backend threw, with a telemetry
 * block to the result path, then sends an ack for the node. DeviceDebug's task record is opened
 * with taskStarted before any taskUpdate or taskFinished in a run, and both state fields are
 * shared by every caller of this singleton.
 */
package com.zaltavio.nodeagent.owner

import android.content.Context
import com.zaltavio.nodeagent.McpApp
import com.zaltavio.nodeagent.llm.GemmaServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Executes an owner's `agent.run` task.
 *
 * Contract:
 *  - Input : JSON `{capability, prompt, context?, result_url}`.
 *  - Output: JSON `{response, telemetry?}` POSTed to `${httpBase}${result_url}`.
 *  - Dispatch: if a local model URL or `OPENCLAW_URL` is set, POST `{prompt, context?}`
 *    and use the `response` field. Otherwise return a stub blob quoting the prompt.
 *  - Tap: every step emits a debug event and updates [DeviceDebug]'s current task.
 */
object AgentRunner {
    /**
     * Set before the work starts, so a repeat call with the same runId returns true whether the
     * earlier run is still going, succeeded or failed. Only the latest id is kept, so alternating
     * ids A, B, A runs A twice.
     */
    @Volatile private var lastRunID: String? = null
    /**
     * Cleared in runIfNeeded's finally block, so an exception thrown out of runAgent still frees
     * the runner for the next task.
     */
    private val running = AtomicBoolean(false)

    /**
     * Public entry — returns immediately if this runId has already been
     * processed, and returns false if another run is in flight.
     */
    suspend fun runIfNeeded(httpBase: String, nodeId: String, task: PendingTask): Boolean {
        if (lastRunID == task.runId) return true // already processed
        // compareAndSet flips false to true atomically, so when two callers with different ids
        // race, only one proceeds and the other gets false.
        if (!running.compareAndSet(false, true)) return false // in flight
        lastRunID = task.runId
        return try {
            // The blocking HTTP calls and the stub delay run off the caller's dispatcher. The
            // Boolean is runAgent's result: true only when the result POST got a 2xx.
            withContext(Dispatchers.IO) { runAgent(httpBase, nodeId, task) }
        } finally {
            running.set(false)
        }
    }

    private suspend fun runAgent(httpBase: String, nodeId: String, task: PendingTask): Boolean {
        val ctx = McpApp.appContext()
        val runId = task.runId
        // Null input becomes "{}" and malformed JSON becomes an empty object, so every field falls
        // back to its default. For runId "r1" that gives capability "?", an empty prompt and
        // context, and the path "/agent/result/r1/text".
        val input = runCatching { JSONObject(task.input ?: "{}") }.getOrDefault(JSONObject())
        val capability = input.optString("capability", "?")
        val prompt = input.optString("prompt", "")
        val context = input.optString("context", "")
        val resultUrl = input.optString("result_url", "/agent/result/$runId/text")

        // Pre-exec snapshot; null if sampling fails.
        val beforeSnap = runCatching { SystemHealth.sample(ctx) }.getOrNull()
        // execMs is measured from here to just before the result POST, so it covers the debug
        // calls and the backend call.
        val execStartMs = System.currentTimeMillis()

        // The target label keeps only the first 40 prompt characters. bytesIn counts characters,
        // not encoded bytes.
        DeviceDebug.taskStarted(
            DeviceDebug.TaskInfo(
                runId = runId,
                kind = "agent.run",
                target = "$capability::${prompt.take(40)}",
                totalBytes = 0,
                status = "running",
                startedAtMs = System.currentTimeMillis(),
                bytesIn = (prompt.length + context.length).toLong(),
            )
        )
        DeviceDebug.event(httpBase, nodeId, "info", "agent.start", mapOf(
            "run_id" to runId,
            "capability" to capability,
            "prompt_chars" to prompt.length,
            "context_chars" to context.length,
        ))

        // A non-blank local model URL wins, and the environment variable is read only when it is
        // blank. If neither is set the value is empty and the stub is used.
        val openclawUrl = GemmaServer.localUrl.ifBlank { System.getenv("OPENCLAW_URL") ?: "" }

        val response = try {
            if (openclawUrl.isNotBlank()) {
                proxyToOpenClaw(openclawUrl, prompt, context, httpBase, nodeId, runId)
            } else {
                stubResponse(capability, prompt, context, httpBase, nodeId, runId)
            }
        } catch (t: Throwable) {
            val msg = "agent error: ${t.javaClass.simpleName}: ${t.message}"
            DeviceDebug.taskFinished("error", msg)
            DeviceDebug.event(httpBase, nodeId, "error", "agent.error", mapOf(
                "run_id" to runId,
                "err" to msg,
            ))
            // Still post a result so the run terminates; the error string is the whole response body.
            val errAfter = runCatching { SystemHealth.sample(ctx) }.getOrNull()
            val errTelemetry = buildTelemetryJson(ctx, beforeSnap, errAfter,
                execMs = System.currentTimeMillis() - execStartMs)
            postResponse(httpBase, resultUrl, "[error] $msg", errTelemetry)
            ackPending(httpBase, nodeId)
            // The error path returns false even if posting the error text succeeded, and it skips
            // the bytesOut update.
            return false
        }

        // taskUpdate takes a transform of the current TaskInfo, and bytesOut grows by the reply's
        // character count.
        DeviceDebug.taskUpdate { it.copy(bytesOut = it.bytesOut + response.length) }

        val afterSnap = runCatching { SystemHealth.sample(ctx) }.getOrNull()
        val execMs = System.currentTimeMillis() - execStartMs
        val telemetry = buildTelemetryJson(ctx, beforeSnap, afterSnap, execMs = execMs)

        // ok reflects only the result POST's status code. The ack that follows cannot change the
        // return value.
        val ok = postResponse(httpBase, resultUrl, response, telemetry)
        DeviceDebug.event(httpBase, nodeId, if (ok) "info" else "warn", "agent.response.posted", mapOf(
            "run_id" to runId,
            "chars" to response.length,
            "ok" to ok,
            "telemetry_keys" to telemetry.length(),
        ))
        DeviceDebug.taskFinished(if (ok) "done" else "error", if (ok) null else "result post failed")
        // Best-effort ack of the pending task.
        ackPending(httpBase, nodeId)
        return ok
    }

    /**
     * Suspends only for the fixed 500 ms delay. The reply tags the capability, device and runId,
     * and adds a context note line only when context is non-empty.
     */
    private suspend fun stubResponse(
        capability: String, prompt: String, context: String,
        httpBase: String, nodeId: String, runId: String,
    ): String {
        DeviceDebug.event(httpBase, nodeId, "info", "agent.stub.invoked", mapOf(
            "run_id" to runId,
            "reason" to "OPENCLAW_URL not set",
            "context_chars" to context.length,
        ))
        // Simulate dispatch latency.
        delay(500)
        val device = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
        val ctxNote = if (context.isNotEmpty()) "\n[received ${context.length} chars of context — would feed into model]" else ""
        return "[$capability stub on $device · run_id=$runId]$ctxNote\n" +
            "I would answer this prompt with a real $capability backend, " +
            "but OPENCLAW_URL isn't set on this device yet. Echo of your prompt:\n\n  $prompt"
    }

    /**
     * Blocking call with a 5 s connect timeout and a 60 s read timeout. A JSON body with a
     * "response" field yields that field. JSON without it, or a non-JSON body, yields the raw
     * text.
     */
    private fun proxyToOpenClaw(
        openclawUrl: String, prompt: String, context: String,
        httpBase: String, nodeId: String, runId: String,
    ): String {
        DeviceDebug.event(httpBase, nodeId, "info", "agent.proxy.start", mapOf(
            "run_id" to runId,
            "url" to openclawUrl,
            "context_chars" to context.length,
        ))
        val reqBody = JSONObject().apply {
            put("prompt", prompt)
            // context is omitted from the request body when empty rather than sent as an empty
            // string.
            if (context.isNotEmpty()) put("context", context)
        }
        val url = URL(openclawUrl)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            // Kotlin's toByteArray encodes as UTF-8 by default.
            conn.outputStream.use { it.write(reqBody.toString().toByteArray()) }
            val text = conn.inputStream.bufferedReader().readText()
            try {
                val j = JSONObject(text)
                j.optString("response", text)
            } catch (_: Throwable) {
                text
            }
        } finally {
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    // The result POST body carries `response: <string>` plus an optional
    // `telemetry` block when it has any fields.
    private fun postResponse(
        httpBase: String,
        resultPath: String,
        response: String,
        telemetry: JSONObject = JSONObject(),
    ): Boolean {
        val target = httpBase.trimEnd('/') + resultPath
        val bodyJson = JSONObject().apply {
            put("response", response)
            // The telemetry key is left out when the object is empty. Objects built by
            // buildTelemetryJson always hold execMs, so runAgent's posts include it.
            if (telemetry.length() > 0) put("telemetry", telemetry)
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray()) }
            // Reading responseCode sends the request and waits for the status. Any exception
            // before this point is logged and turned into false.
            val code = conn.responseCode
            code in 200..299
        } catch (t: Throwable) {
            android.util.Log.w("MCP", "agent.result.post.err ${t.javaClass.simpleName}:${t.message}")
            false
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Sends an empty-body POST to the node's ack path. Every failure is swallowed, and the status
     * code is read but ignored.
     */
    private fun ackPending(httpBase: String, nodeId: String) {
        val target = httpBase.trimEnd('/') + "/node-ops/sample/ack/$nodeId"
        try {
            val conn = URL(target).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Length", "0")
            try {
                // Closing the output stream sends the zero-length body, and reading responseCode
                // forces the exchange to complete before disconnect.
                conn.outputStream.close()
                conn.responseCode
            } finally {
                try { conn.disconnect() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Build the telemetry block: the device profile plus utilization for
     * `before`/`after` when they were available. Missing fields are omitted.
     */
    private fun buildTelemetryJson(
        ctx: Context,
        before: SystemHealth.Snapshot?,
        after: SystemHealth.Snapshot?,
        execMs: Long,
    ): JSONObject {
        // A failure inside the profile block keeps the fields already added. before, after and
        // execMs are added outside that try, so they are still attempted.
        val t = JSONObject()
        try {
            // Device profile — best-effort, all local fields.
            t.put("manufacturer", android.os.Build.MANUFACTURER ?: "")
            t.put("model", android.os.Build.MODEL ?: "")
            t.put("hardware", android.os.Build.HARDWARE ?: "")
            t.put("board", android.os.Build.BOARD ?: "")
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                try {
                    // SOC_MODEL is read by reflection only on API 31 and above. Any failure or a
                    // blank value leaves "soc" out.
                    val soc = android.os.Build::class.java.getField("SOC_MODEL").get(null) as? String
                    if (!soc.isNullOrBlank()) t.put("soc", soc)
                } catch (_: Throwable) {}
            }
            t.put("cpuCores", Runtime.getRuntime().availableProcessors())
            val abi = android.os.Build.SUPPORTED_ABIS?.firstOrNull() ?: ""
            t.put("cpuArch", abi)
            t.put("osRelease", "Android ${android.os.Build.VERSION.RELEASE ?: "?"}")
            t.put("osAPILevel", android.os.Build.VERSION.SDK_INT)
            // Fixed capacity totals from whichever snapshot is available.
            (before ?: after)?.let {
                t.put("ramTotalBytes", it.ramTotal)
                t.put("diskTotalBytes", it.diskTotal)
            }
        } catch (_: Throwable) {}
        before?.let { t.put("before", utilizationJson(ctx, it)) }
        after?.let  { t.put("after",  utilizationJson(ctx, it)) }
        t.put("execMs", execMs)
        return t
    }

    private fun utilizationJson(ctx: Context, snap: SystemHealth.Snapshot): JSONObject {
        val o = JSONObject()
        try {
            // cpuPct appears only when the snapshot reports it available. Used amounts are clamped
            // at zero, so a total of 8 GB with 9 GB free gives 0.
            if (snap.cpuTotalAvailable) o.put("cpuPct", snap.cpuTotalPct)
            o.put("cpuProcPct", snap.cpuProcessOneCorePct)
            o.put("ramUsedBytes", (snap.ramTotal - snap.ramFree).coerceAtLeast(0))
            o.put("ramFreeBytes", snap.ramFree)
            o.put("diskUsedBytes", (snap.diskTotal - snap.diskFree).coerceAtLeast(0))
            o.put("diskFreeBytes", snap.diskFree)
            o.put("tsMs", snap.tsMs)
            // Battery + network state from the app context.
            try {
                val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
                bm?.let {
                    val pct = it.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    // getIntProperty can return values outside 0..100 when the property is
                    // unsupported, so those are left out. isCharging is still written.
                    if (pct in 0..100) o.put("batteryPct", pct)
                    o.put("isCharging", it.isCharging)
                }
            } catch (_: Throwable) {}
            try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                // The branch order decides ties: a network with both Wi-Fi and cellular transports
                // reports WIFI, and no active network reports OFFLINE.
                val type = when {
                    caps == null -> "OFFLINE"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                    else -> "OTHER"
                }
                o.put("networkType", type)
            } catch (_: Throwable) {}
        } catch (_: Throwable) {}
        // A failure at any step returns the fields gathered so far, so a snapshot can yield a
        // partial object.
        return o
    }
}
