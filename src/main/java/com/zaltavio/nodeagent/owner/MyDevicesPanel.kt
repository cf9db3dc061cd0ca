/*
 * Shows the owner's devices in a Compose panel that reads and changes them through two blocking
 * HttpURLConnection helpers run on Dispatchers.IO. MyDevicesPanel keeps the fetched list and a
 * refresh counter in remembered state. One effect bumps the counter on a timer, and another
 * re-fetches whenever the counter changes. Each DeviceRow posts a toggle or remove request through
 * postNoBody and reports the outcome through onAction, which stores the status text and bumps the
 * same counter so the list reloads. fetchFleet returns null and postNoBody returns false on
 * failure, so network errors reach the UI as values, not exceptions.
 */
package com.zaltavio.nodeagent.owner

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Lists every device in the owner's tenant. Each row can be toggled
 * online/offline or removed after a confirmation dialog.
 *
 * "Add a device" opens {httpBase}/my/onboard in a browser.
 *
 * The list is re-fetched every 10 seconds by a separate [LaunchedEffect]
 * keyed only on (httpBase, nodeId), and right after each row action.
 */
@Composable
fun MyDevicesPanel(httpBase: String, nodeId: String) {
    // Read during composition because LocalContext cannot be read inside the click lambda; the
    // handler below and each DeviceRow get this captured value.
    val ctx = LocalContext.current
    var devices by remember { mutableStateOf<List<DevRow>>(emptyList()) }
    // Goes false after the first fetch attempt finishes, whether or not it succeeded, so a failing
    // first fetch shows the empty-list message instead of the loading text forever.
    var loading by remember { mutableStateOf(true) }
    // Holds the text of the most recent row action; null hides the line, and it is only replaced
    // by the next action, never cleared.
    var actionStatus by remember { mutableStateOf<String?>(null) }
    // Tick bumps every time we need to re-fetch; each change triggers
    // one re-fetch via the LaunchedEffect below.
    var refreshTick by remember { mutableStateOf(0L) }
    // Shared by every row, so their POST coroutines are tied to the panel's lifetime rather than
    // to a single row's.
    val scope = rememberCoroutineScope()

    // Fetch effect — re-keyed on tick + input changes only.
    LaunchedEffect(httpBase, nodeId, refreshTick) {
        // fetchFleet blocks, so it runs on IO; if the tick changes mid-request this effect is
        // cancelled and withContext drops the stale result on return.
        val resp = withContext(Dispatchers.IO) { fetchFleet(httpBase, nodeId) }
        // A failed fetch keeps the list it had.
        devices = resp?.devices ?: devices
        loading = false
    }

    // Self-paced tick generator: sleeps, then bumps the tick.
    LaunchedEffect(httpBase, nodeId) {
        // Ends only when the effect is cancelled, when httpBase or nodeId changes or the panel
        // leaves composition. Because this effect is not keyed on refreshTick, bumps from row
        // actions do not restart the 10 s timer.
        while (true) {
            delay(10_000)
            refreshTick += 1L
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "All devices in your tenant. Toggle each one online/offline, release back to the global pool, " +
                "or add a new device by scanning a QR code from the registry.",
            color = Color(0xFF9A9A9A),
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
        Spacer(Modifier.height(10.dp))
        val addBorder = BorderStroke(1.dp, Color(0xFFB8E000))
        OutlinedButton(
            onClick = {
                // Opens the onboarding page in a browser; failures are ignored.
                runCatching {
                    val url = httpBase.trimEnd('/') + "/my/onboard"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        // NEW_TASK lets startActivity work when ctx is not an Activity;
                        // runCatching also swallows ActivityNotFoundException when nothing can
                        // open the URL.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    ctx.startActivity(intent)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            border = addBorder,
        ) {
            Text(
                "+ Add a device — opens qr_code_2.gif scanner",
                color = Color(0xFF40C057), fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, fontSize = 12.sp, letterSpacing = 0.5.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        // loading is tested first, so the empty list that exists before the first fetch shows the
        // loading text rather than "No devices yet".
        when {
            loading -> Text(
                "loading fleet…", color = Color(0xFF7A7A7A), fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            devices.isEmpty() -> Text(
                "No devices yet. Tap Add a device above.",
                color = Color(0xFF9A9A9A), fontSize = 12.sp,
            )
            else -> {
                // Rows are not wrapped in key(), so Compose matches each row's remembered working
                // and confirmRemove flags by list position, not by device.
                devices.forEach { d ->
                    DeviceRow(d, httpBase, { status ->
                        actionStatus = status
                        // Changing the tick restarts the fetch effect at once; the timer loop
                        // keeps its own 10 s pace.
                        refreshTick++   // trigger immediate refetch
                    }, scope, ctx)
                    Spacer(Modifier.height(8.dp))
                }
                actionStatus?.let { msg ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        msg,
                        color = if (msg.startsWith("")) Color(0xFFB8E000) else Color(0xFFFF6B6B),
                        fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Renders one device and owns its two local flags; requests go through the panel's scope, and each
 * outcome is passed back through onAction as a string starting with ✓ or ✗.
 */
@Composable
private fun DeviceRow(
    d: DevRow,
    httpBase: String,
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    ctx: Context,
) {
    // Set before the toggle request launches and cleared after onAction, so repeated taps during a
    // request are ignored.
    var working by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Any status other than these two, including an empty or unknown one, is drawn red.
    val statusColor = when (d.status) {
        "online" -> Color(0xFFB8E000)
        "processing" -> Color(0xFF6BE0E0)
        else -> Color(0xFFFF6B6B)
    }
    // online OR processing → next state is offline. Anything else → next state is online.
    val isOnline = d.status == "online" || d.status == "processing"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0A0A12), RoundedCornerShape(4.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Top row: status dot + name + this-device badge
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // RoundedCornerShape(50) is 50 percent of the size, which turns the 8 dp square into a
            // dot.
            Box(modifier = Modifier.size(8.dp).background(statusColor, RoundedCornerShape(50)))
            Spacer(Modifier.width(8.dp))
            // weight(1f) takes the remaining width, pushing the THIS badge to the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    d.publicName.ifEmpty { d.nodeId.removePrefix("") },
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif, maxLines = 1,
                )
                Text(
                    d.nodeId, color = Color(0xFF7A7A7A), fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 1,
                )
            }
            if (d.isThisDevice) {
                Box(modifier = Modifier
                    .background(Color(0xFF003A3A), RoundedCornerShape(3.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)) {
                    Text("THIS", color = Color(0xFF6BE0E0), fontSize = 9.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace)
                }
            }
        }

        // Status row
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                d.status.uppercase(), color = statusColor, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            // The location label is left out entirely when empty rather than drawn blank.
            if (d.location.isNotEmpty()) {
                Text(
                    "${d.location}", color = Color(0xFF9A9A9A), fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // The weighted spacer pushes the last-seen text to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                formatLastSeenLocal(d.lastSeenAgoMs), color = Color(0xFF7A7A7A),
                fontSize = 9.sp, fontFamily = FontFamily.Monospace,
            )
        }

        // Action row — Take offline / Bring online + Remove.
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val toggleColor = if (isOnline) Color(0xFFFF6B6B) else Color(0xFFB8E000)
            val toggleLabel = when {
                working -> ""
                isOnline -> "Take offline"
                else -> "Bring online"
            }
            val toggleBorder = BorderStroke(1.dp, toggleColor)
            OutlinedButton(
                onClick = {
                    if (working) return@OutlinedButton
                    working = true
                    val verb = if (isOnline) "disconnect" else "reconnect"
                    scope.launch {
                        // The verb is fixed at click time from isOnline: status "processing" gives
                        // "disconnect" and posts to "/node-ops/disconnect/<nodeId>".
                        val ok = withContext(Dispatchers.IO) {
                            postNoBody(httpBase, "/node-ops/$verb/${d.nodeId}")
                        }
                        // onAction runs before working is reset; the panel's callback stores the
                        // message and triggers a re-fetch.
                        onAction(if (ok) "✓ $verb → ${d.nodeId}" else "✗ $verb failed")
                        working = false
                    }
                },
                enabled = !d.isThisDevice || !isOnline,   // self-disconnect disabled
                border = toggleBorder,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(toggleLabel, color = toggleColor, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.width(6.dp))
            val removeBorder = BorderStroke(1.dp, Color(0xFF7A7A7A))
            OutlinedButton(
                onClick = { confirmRemove = true },
                border = removeBorder,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    "Remove", color = Color(0xFF9A9A9A), fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }

    // The dialog stays open while the unassign request runs, because confirmRemove is cleared only
    // after onAction.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) {
                            // Reuses the panel's scope, so the request still completes even if
                            // this row disappears from the list before it returns.
                            postNoBody(httpBase, "/node-ops/unassign/${d.nodeId}")
                        }
                        onAction(if (ok) "✓ removed ${d.nodeId}" else "✗ remove failed")
                        confirmRemove = false
                    }
                }) { Text("Remove", color = Color(0xFFFF6B6B)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Cancel") }
            },
            title = {
                Text(
                    "Remove ${d.publicName.ifEmpty { d.nodeId }}?",
                    color = Color(0xFFFF6B6B), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            },
            text = {
                Text(
                    "The device is released back to the global pool.",
                    color = Color(0xFF9A9A9A), fontSize = 11.sp,
                )
            },
            containerColor = Color(0xFF111111),
        )
    }
}

// ─── HTTP helpers ────────────────────────────────────────────────────────
private val fleetJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * GET with 5 s connect and read timeouts; a non-200 status, an I/O error, a bad URL or a decode
 * failure all give null through runCatching and getOrNull.
 */
private fun fetchFleet(httpBase: String, nodeId: String): FleetResp? = runCatching {
    val url = httpBase.trimEnd('/') + "/node-ops/my-fleet/$nodeId"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
    }
    try {
        // return@runCatching leaves the lambda with null, and the finally block still disconnects.
        if (conn.responseCode != 200) return@runCatching null
        val body = conn.inputStream.bufferedReader().readText()
        // fleetJson ignores unknown keys and parses leniently, so extra fields in the server reply
        // do not make decoding fail.
        fleetJson.decodeFromString<FleetResp>(body)
    } finally { runCatching { conn.disconnect() } }
}.getOrNull()

/**
 * Blocks the caller, which in this file is always inside withContext(Dispatchers.IO); true only
 * for a 2xx status, and any exception becomes false through getOrDefault.
 */
internal fun postNoBody(httpBase: String, path: String): Boolean = runCatching {
    val url = httpBase.trimEnd('/') + path
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000
        doOutput = true
        // doOutput switches the connection to sending a body, and Content-Length 0 tells the
        // server that body is empty.
        setRequestProperty("Content-Length", "0")
    }
    try {
        // Send the empty body by closing the output stream before reading the response.
        conn.outputStream.close()
        // Reading responseCode is what waits for the server's reply, within the 4 s read timeout.
        val code = conn.responseCode
        code in 200..299
    } finally { runCatching { conn.disconnect() } }
}.getOrDefault(false)

// Whole seconds, minutes or hours since the device was last seen.
private fun formatLastSeenLocal(ms: Long): String {
    // Integer division truncates: 59_999 ms gives 59 s and "59"; 125_000 ms gives 125 s and "2";
    // 7_300_000 ms gives 7300 s and "2". Negative values fall into the first branch.
    val s = ms / 1000
    return when {
        s < 60 -> "$s"
        s < 3600 -> "${s / 60}"
        else -> "${s / 3600}"
    }
}
