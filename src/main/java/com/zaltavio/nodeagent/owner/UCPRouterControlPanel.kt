/*
 * Shows and changes a node's traffic-control settings: a master kill switch and a list of blocked
 * countries. The panel's first effect fetches the state on IO each time refreshTick changes, and a
 * second effect bumps refreshTick every 8 seconds. Each tap posts to an admin endpoint, shows the
 * returned message in the status line and bumps refreshTick, so the server's reply, not the local
 * tap, decides what is drawn. AdminGate calls the admin-check endpoint and renders its child only
 * on a true result. Every network helper turns failures into null, false or an "ERR" string rather
 * than throwing.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Traffic-control panel: master kill switch and country blocks.
// Reads /admin/traffic-control.json and writes through the
// /node-ops/admin/traffic-control/{nodeId}/... endpoints.

private val tcJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

// Country picklist for the country-block chips (code to label).
private val POPULAR_COUNTRIES = listOf(
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
)

/**
 * Renders a kill-switch toggle and the blocked-countries chips.
 * Each action POSTs to the portal endpoints and then bumps the
 * refresh tick so the state is re-fetched. A 403 is reported as
 * "super-admin only" in the status line.
 */
@Composable
fun UCPRouterControlPanel(httpBase: String, nodeId: String) {
    // The scope is tied to this composition, so posts still in flight are cancelled when the panel
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Stays null until the first fetch succeeds, and goes back to null whenever a fetch fails;
    // null selects the error text below.
    val state = remember { mutableStateOf<TCState?>(null) }
    val lifetimeBlocked = remember { mutableStateOf(0L) }
    // Only the first fetch ever clears this, and nothing sets it back to true, so later refreshes
    // never show the loading text.
    val loading = remember { mutableStateOf(true) }
    val actionStatus = remember { mutableStateOf<String?>(null) }
    // This counter carries no data; it is only a key of the fetch effect, so each increment (from
    // the timer or after an action) cancels and restarts that fetch.
    val refreshTick = remember { mutableStateOf(0) }

    // Pull the latest state whenever refreshTick bumps.
    LaunchedEffect(httpBase, refreshTick.value) {
        // fetchTC blocks, so it runs on IO. If a newer tick cancels this effect, withContext
        // throws when it returns, so a stale result is never assigned.
        val resp = withContext(Dispatchers.IO) { fetchTC(httpBase) }
        // A failed refresh (fetchTC returns null) clears the state, and the panel shows the error
        // text until a later fetch succeeds.
        state.value = resp?.state
        lifetimeBlocked.value = resp?.lifetimeBlocked ?: 0L
        // Cleared on success and on failure alike, so a failed first fetch shows the error text
        // rather than loading forever.
        loading.value = false
    }

    // Auto-refresh every 8s so the kill switch state stays in sync.
    LaunchedEffect(httpBase) {
        // The loop ends only when this effect is cancelled, that is when httpBase changes or the
        // panel leaves composition, because delay is cancellable. Ticks land at about 8s, 16s, 24s
        // and so on.
        while (true) {
            delay(8_000)
            refreshTick.value++
        }
    }

    Column {
        Text(
            "Master controls for the UCP fleet. Use the kill switch to halt all traffic instantly — confirm the brake works before you need it. Country blocks honor the OBSERVED Fly-edge POP, not the device's claimed location.",
            color = Color(0xFF9A9A9A), fontSize = 11.sp, lineHeight = 14.sp,
        )
        Spacer(Modifier.height(12.dp))

        // return@Column leaves only the Column's content lambda, so nothing below is drawn until
        // valid state arrives.
        if (loading.value || state.value == null) {
            Text(
                if (loading.value) "loading traffic-control state…" else "ERR · traffic-control state unavailable",
                color = Color(0xFF7A7A7A), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
            return@Column
        }
        // The !! cannot fail here, because the check above returned whenever the state was null.
        val s = state.value!!

        // ─── Kill switch row ───────────────────────────────────
        Row(
            Modifier.fillMaxWidth()
                .background(
                    if (s.killSwitch) Color(0xFF1A3A00).copy(alpha = 0.5f)
                    else Color(0xFF3A0000).copy(alpha = 0.7f),
                    RoundedCornerShape(4.dp)
                )
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "MASTER KILL SWITCH",
                    color = Color(0xFFB8E000), fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp,
                )
                Spacer(Modifier.height(2.dp))
                // killSwitch true is drawn as traffic flowing and false as halted, so the field
                // reads as "traffic enabled", the same way the row colour and the Switch use it.
                Text(
                    if (s.killSwitch) "TRAFFIC IS FLOWING — fleet is live"
                    else "FLEET HALTED — every request returns 503",
                    color = if (s.killSwitch) Color(0xFFB8E000) else Color(0xFFFF6B6B),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                )
                // The attribution line is drawn only when the server sent a non-empty name.
                if (s.updatedBy.isNotEmpty()) {
                    Text(
                        "last by ${s.updatedBy}",
                        color = Color(0xFF7A7A7A), fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // The Switch is controlled by server state: a tap does not flip it locally, and it
            // moves only after the post and the refetch. A rejected post leaves it where it was.
            Switch(
                checked = s.killSwitch,
                onCheckedChange = { newOn ->
                    scope.launch {
                        // postKill never throws; success, a 403 and other failures all come back
                        // as a message string.
                        val msg = withContext(Dispatchers.IO) { postKill(httpBase, nodeId, newOn) }
                        actionStatus.value = msg
                        refreshTick.value++
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFFB8E000),
                    checkedTrackColor = Color(0xFF1A3A00),
                    uncheckedThumbColor = Color(0xFFFF6B6B),
                    uncheckedTrackColor = Color(0xFF3A0000),
                ),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "lifetime blocked: ${lifetimeBlocked.value}",
            color = Color(0xFF7A7A7A), fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )

        Spacer(Modifier.height(14.dp))

        // ─── Blocked countries chip strip ──────
        Text(
            "BLOCKED COUNTRIES", color = Color(0xFFFF6B6B), fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Tap a country to toggle. Fly's edge POP determines the OBSERVED country — devices can't lie their way out.",
            color = Color(0xFF9A9A9A), fontSize = 10.sp, lineHeight = 13.sp,
        )
        Spacer(Modifier.height(8.dp))

        // Every chip here comes from blockedCountries, so each one is drawn as blocked, and a tap
        // always unblocks (add = false).
        if (s.blockedCountries.isNotEmpty()) {
            FlowChips(s.blockedCountries, blockedSet = s.blockedCountries.toSet()) { c ->
                scope.launch {
                    val msg = withContext(Dispatchers.IO) { postBlock(httpBase, nodeId, "country", c, false) }
                    actionStatus.value = msg
                    refreshTick.value++
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Country picker — quick-pick popular countries.
        Text(
            "popular countries:",
            color = Color(0xFF7A7A7A), fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(4.dp))
        // The picker passes codes as items and the pairs as a code-to-label map, and colours chips
        // by the current blocked list.
        FlowChips(
            items = POPULAR_COUNTRIES.map { it.first },
            labels = POPULAR_COUNTRIES.toMap(),
            blockedSet = s.blockedCountries.toSet(),
        ) { code ->
            val isBlocked = code in s.blockedCountries
            scope.launch {
                val msg = withContext(Dispatchers.IO) { postBlock(httpBase, nodeId, "country", code, !isBlocked) }
                actionStatus.value = msg
                refreshTick.value++
            }
        }

        // Status pill — surfaces the last action's outcome.
        actionStatus.value?.let { msg ->
            Spacer(Modifier.height(10.dp))
            val ok = msg.startsWith("")
            // The message is kept across refreshes because the fetch effect never resets
            // actionStatus, and only the next action replaces it.
            Text(
                msg, color = if (ok) Color(0xFFB8E000) else Color(0xFFFF6B6B),
                fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Wraps the chips onto as many rows as the width needs. A chip is drawn red when its code is in
 * blockedSet and green otherwise, and a tap passes the raw code, never the label, to onTap.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowChips(
    items: List<String>,
    labels: Map<String, String> = emptyMap(),
    blockedSet: Set<String>,
    onTap: (String) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { code ->
            val blocked = code in blockedSet
            // Blocked codes are shown in red, the rest in green.
            val chipBg = if (blocked) Color(0xFFFF6B6B).copy(alpha = 0.18f) else Color(0xFFB8E000).copy(alpha = 0.08f)
            val chipFg = if (blocked) Color(0xFFFF6B6B) else Color(0xFFB8E000)
            // clickable comes before padding, so the whole padded chip, not just the text, takes
            // taps.
            Box(
                modifier = Modifier
                    .clickable { onTap(code) }
                    .background(chipBg, RoundedCornerShape(3.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A code with no entry in labels is shown as the code itself.
                val label = labels[code] ?: code
                val display = if (blocked) "$label" else "  $label"
                Text(
                    display,
                    color = chipFg,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/**
 * Admin gate. Wraps a child composable and renders it only when
 * the admin check reports the node as admin; otherwise nothing
 * is rendered.
 */
@Composable
fun AdminGate(httpBase: String, nodeId: String, content: @Composable () -> Unit) {
    // null means the check is still pending.
    val isAdmin = remember { mutableStateOf<Boolean?>(null) }

    // The check runs again when httpBase or nodeId changes; any failure gives false.
    LaunchedEffect(httpBase, nodeId) {
        isAdmin.value = withContext(Dispatchers.IO) { fetchAdminCheck(httpBase, nodeId) }
    }

    // Only true renders the content, so a network error or timeout hides the panel just as a
    // non-admin result does.
    when (isAdmin.value) {
        null -> {
            // Don't render anything while checking.
        }
        true -> content()
        false -> {
            // Render nothing — the panel is just absent for non-admins.
        }
    }
}

/**
 * runCatching is inline, so `return null` below returns from fetchTC itself, and the finally block
 * still disconnects first. A non-200 response, an I/O error or a decode error all give null.
 */
private fun fetchTC(httpBase: String): TCResp? = runCatching {
    val url = httpBase.trimEnd(*charArrayOf()) + "/admin/traffic-control.json"
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        // Connect and read each get 5 seconds, so one fetch can block for about 10 seconds before
        // failing.
        requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
    }
    try {
        if (conn.responseCode != 200) return null
        // ignoreUnknownKeys lets the server add fields without breaking decoding, and
        // coerceInputValues replaces unusable values, such as a null for a non-null field with a
        // default, by that default.
        tcJson.decodeFromString(TCResp.serializer(), conn.inputStream.bufferedReader().readText())
    } finally { conn.disconnect() }
}.getOrNull()

private fun fetchAdminCheck(httpBase: String, nodeId: String): Boolean = runCatching {
    val url = httpBase.trimEnd(*charArrayOf()) + "/node-ops/admin-check/" + nodeId
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
    }
    try {
        // As in fetchTC, this returns from the whole function, so any non-200 status means "not
        // admin".
        if (conn.responseCode != 200) return false
        tcJson.decodeFromString(AdminCheck.serializer(), conn.inputStream.bufferedReader().readText()).isAdmin
    } finally { conn.disconnect() }
}.getOrDefault(false)

/**
 * Posts the wanted switch state and turns the outcome into a status line; any exception becomes
 * "ERR · " plus its message.
 */
private fun postKill(httpBase: String, nodeId: String, on: Boolean): String = runCatching {
    val url = httpBase.trimEnd(*charArrayOf()) + "/node-ops/admin/traffic-control/" + nodeId + "/kill-switch"
    val body = JSONObject().apply { put("", on) }
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000
        // doOutput must be set before outputStream is used, or the body cannot be written.
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        // The body is written and its stream closed before responseCode is read, because reading
        // the code is what sends the request and waits for the reply.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val rc = conn.responseCode
        // Any 2xx counts as success, 403 gets a permission hint, and every other code is reported
        // by number.
        if (rc in 200..299) "OK · kill switch ${if (on) "" else "OFF"} (whole fleet)"
        else if (rc == 403) "ERR · super-admin only — open /manage in browser to toggle"
        else "ERR · HTTP $rc"
    } finally { conn.disconnect() }
}.getOrElse { "ERR · ${it.message}" }

/**
 * add picks the endpoint, "block" or "unblock", while scope and value travel in the JSON body; the
 * panel always sends scope "country".
 */
private fun postBlock(httpBase: String, nodeId: String, scope: String, value: String, add: Boolean): String = runCatching {
    val verb = if (add) "block" else "unblock"
    val url = httpBase.trimEnd(*charArrayOf()) + "/node-ops/admin/traffic-control/" + nodeId + "/" + verb
    val body = JSONObject().apply { put("scope", scope); put("value", value) }
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val rc = conn.responseCode
        when {
            rc in 200..299 -> "$verb$scope=$value"
            // 403 gets the same permission hint as the kill switch, without the words about
            // toggling.
            rc == 403 -> "ERR · super-admin only — open /manage in browser"
            else -> "ERR · HTTP $rc"
        }
    } finally { conn.disconnect() }
}.getOrElse { "ERR · ${it.message}" }
