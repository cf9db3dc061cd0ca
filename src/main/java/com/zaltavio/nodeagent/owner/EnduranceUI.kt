/*
 * Sends owner-triggered HTTP POSTs to the node-ops service and shows each outcome as a one-line
 * status under the control. EnduranceTriggerPanel posts a JSON body with the chosen duration and a
 * fixed intensity, then reads run_id from a 2xx reply; CancelTaskButton posts an empty body to the
 * cancel endpoint. Each composable keeps its own remembered busy flag, which blocks further taps
 * until the network work finishes. The request runs inside withContext(Dispatchers.IO), and the
 * resulting string is written to Compose state after it returns to the composition's scope.
 */
package com.zaltavio.nodeagent.owner

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Endurance trigger panel + cancel button.
 *
 * Owner taps a duration chip — we POST /node-ops/endurance/run/{nodeId}
 * with the chosen duration_ms.
 *
 * CancelTaskButton — POST /node-ops/cancel/{nodeId}/{runId}.
 */

@Composable
fun EnduranceTriggerPanel(httpBase: String, nodeId: String) {
    // This scope belongs to the composition, so if the panel leaves the screen, a pending dispatch
    // is cancelled before its status update runs.
    val scope = rememberCoroutineScope()
    // Null means nothing has been dispatched yet, so the status line below is not drawn.
    var status: String? by remember { mutableStateOf<String?>(null) }
    // Chips receive enabled = !inflight, so this panel allows only one request at a time.
    var inflight by remember { mutableStateOf(false) }

    // Sets status and inflight before launching, so the chips disable on the next recomposition
    // rather than after the request.
    fun dispatch(durationMs: Long) {
        // Integer division gives whole seconds, for example 300000 ms becomes 300s.
        status = "dispatching ${durationMs / 1000}s endurance task…"
        inflight = true
        scope.launch {
            // The block always yields a String, because the catch turns every Throwable into an
            // ERR message instead of propagating it.
            val res = withContext(Dispatchers.IO) {
                var conn: HttpURLConnection? = null
                try {
                    // nodeId is inserted into the path exactly as given.
                    val url = httpBase.trimEnd(*charArrayOf()) + "/node-ops/endurance/run/$nodeId"
                    // For the 30s chip, the body is {"duration_ms":30000,"intensity":"medium"}.
                    val body = JSONObject().apply {
                        put("duration_ms", durationMs)
                        put("intensity", "medium")
                    }
                    conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        // Each timeout is 6 seconds, and an expired timeout throws and ends up as
                        // an ERR status.
                        connectTimeout = 6_000
                        readTimeout = 6_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    // The body must be written before responseCode is read, because reading
                    // responseCode completes the request.
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    val rc = conn.responseCode
                    // Non-2xx replies read errorStream, which may be null; a null stream or a read
                    // failure gives "" rather than an exception.
                    val rb = if (rc in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    else runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() }.getOrNull() ?: ""
                    // Only the first 200 characters of the reply are logged.
                    Log.i("", "endurance.dispatch http=$rc body=${rb.take(200)}")
                    if (rc in 200..299) {
                        // A missing run_id or a non-JSON reply gives "?", so a 2xx still reports
                        // OK, and the id is cut to 12 characters for display.
                        val runId = runCatching { JSONObject(rb).getString("run_id") }.getOrDefault("?")
                        "OK · queued ${durationMs / 1000}s task · run_id=${runId.take(12)}"
                    } else {
                        "ERR · HTTP $rc"
                    }
                } catch (e: Throwable) {
                    "ERR · ${e.message ?: "unknown"}"
                } finally {
                    // Disconnect errors are swallowed so they cannot replace the result already
                    // computed.
                    try { conn?.disconnect() } catch (e: Throwable) {}
                }
            }
            // Runs after withContext returns, and clearing inflight re-enables the chips.
            status = res
            inflight = false
        }
    }

    Column {
        Text(
            "Spin a CPU loop on this device. The runner hashes a 64KB buffer " +
                "in a tight loop, posts a checkpoint every second, and emits " +
                "debug events with the rolling SHA-256 digest + byte count + " +
                "CPU%.  Watch the CURRENT TASK card above for the live progress " +
                "bar; tap Cancel anytime.",
            color = Color(0xFF9A9A9A),
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The four chips pass 30000, 60000, 300000 and 600000 ms to dispatch.
        Row(verticalAlignment = Alignment.CenterVertically) {
            DurationChip(label = "", durationMs = 30_000L, enabled = !inflight) { dispatch(it) }
            Spacer(modifier = Modifier.width(6.dp))
            DurationChip(label = "", durationMs = 60_000L, enabled = !inflight) { dispatch(it) }
            Spacer(modifier = Modifier.width(6.dp))
            DurationChip(label = "", durationMs = 5 * 60_000L, enabled = !inflight) { dispatch(it) }
            Spacer(modifier = Modifier.width(6.dp))
            DurationChip(label = "", durationMs = 10 * 60_000L, enabled = !inflight) { dispatch(it) }
        }
        // The status text persists until the next dispatch overwrites it.
        status?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                it,
                color = if (it.startsWith("")) Color(0xFFB8E000) else Color(0xFFFF6B6B),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun DurationChip(label: String, durationMs: Long, enabled: Boolean, onTap: (Long) -> Unit) {
    val accent = Color(0xFFC88CFF)
    Box(
        modifier = Modifier
            .clickable(enabled = enabled) { onTap(durationMs) }
            .background(
                (if (enabled) accent else Color(0xFF555555)).copy(alpha = if (enabled) 0.18f else 0.1f),
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            label,
            color = if (enabled) accent else Color(0xFF666666),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
fun CancelTaskButton(httpBase: String, nodeId: String, runId: String) {
    val scope = rememberCoroutineScope()
    // While this is true, onClick returns early, which prevents duplicate cancel requests, and the
    // label changes to "cancelling…".
    var pressing by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    OutlinedButton(
        onClick = {
            if (pressing) return@OutlinedButton
            pressing = true
            scope.launch {
                val res = withContext(Dispatchers.IO) {
                    try {
                        // nodeId and runId are inserted as given, and the reason query marks the
                        // cancel as owner-initiated.
                        val url = httpBase.trimEnd(*charArrayOf()) + "/node-ops/cancel/$nodeId/$runId?reason=owner-cancel"
                        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"
                            // Each timeout is 4 seconds, shorter than the dispatch request's.
                            connectTimeout = 4_000
                            readTimeout = 4_000
                            doOutput = true
                            // Explicit zero-length body for the POST.
                            setRequestProperty("Content-Length", "0")
                        }
                        try {
                            // Closing the output stream without writing anything sends the
                            // zero-length body, and responseCode then performs the exchange.
                            conn.outputStream.close()
                            val rc = conn.responseCode
                            // Only the status code is checked, and the response body is never
                            // read.
                            if (rc in 200..299) "OK · cancel signal sent — runner aborts on next checkpoint (≤1s)"
                            else "ERR · HTTP $rc"
                        } finally {
                            // The inner finally disconnects, while the outer catch also covers
                            // failures that happen before a connection exists.
                            try { conn.disconnect() } catch (e: Throwable) {}
                        }
                    } catch (e: Throwable) {
                        "ERR · ${e.message}"
                    }
                }
                // Runs back on the scope after the IO work, and clearing pressing re-enables the
                // button.
                feedback = res
                pressing = false
            }
        },
        border = BorderStroke(1.dp, Color(0xFFFF6B6B)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(
            if (pressing) "cancelling…" else "Cancel task",
            color = Color(0xFFFF6B6B),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
    // Feedback from the last press stays under the button until another press replaces it.
    feedback?.let {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            it,
            color = if (it.startsWith("")) Color(0xFFB8E000) else Color(0xFFFF6B6B),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
