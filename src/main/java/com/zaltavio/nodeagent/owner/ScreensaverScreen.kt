/*
 * Renders a full-screen ambient status view for a node. ScreensaverScreen works out whether the
 * node is connected and whether a task is running, then fills a dark box that closes on any tap.
 * AmbientPane keeps its own remembered histories: lifetime earnings sampled every 2.5 s, and task
 * counts sampled on each change and every 2.5 s. It turns them into a bar sparkline, a per-minute
 * earning rate and a tasks-per-second figure. The ring, sparkline and resource row only draw the
 * values they are given, and the formatting helpers are pure functions.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.max

import kotlinx.coroutines.delay

/**
 * Ambient full-screen view. Tapping anywhere dismisses it.
 */
@Composable
fun ScreensaverScreen(
    nodeId: String,
    view: OwnerView?,
    currentTask: DeviceDebug.TaskInfo?,
    lastUpdateMs: Long,
    onDismiss: () -> Unit,
) {
    // The clock is re-read every second, so the 15 s staleness cutoff applies even when no update
    // arrives.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // Connected needs all three: a view, a status other than "offline", and an update less than 15
    // s old. For example, an update 16 000 ms old gives false whatever the status says.
    val isConnected = view != null && view.status != "offline" &&
        (now - lastUpdateMs) < 15_000
    // Only the exact status "running" counts, and a null task gives false.
    val isTaskRunning = currentTask?.status == "running"

    // The tap goes through this remembered source with indication = null, so dismissing shows no
    // ripple.
    val src = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SS_BG)
            .clickable(interactionSource = src, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The pane gets ready-made flags, so the staleness rule lives only in ScreensaverScreen.
        AmbientPane(
            nodeId = nodeId,
            view = view,
            currentTask = currentTask,
            isConnected = isConnected,
            isTaskRunning = isTaskRunning,
        )
    }
}

@Composable
private fun AmbientPane(
    nodeId: String,
    view: OwnerView?,
    currentTask: DeviceDebug.TaskInfo?,
    isConnected: Boolean,
    isTaskRunning: Boolean,
) {
    // ─── Earnings sparkline: keep last 60 lifetime samples (≈ 2.5 min at 2.5 s/poll).
    val earningsLifetime by rememberUpdatedState(view?.earnings?.lifetimeUSD)
    // This is a snapshot state list, so each add or removeAt makes deltas and the rate text
    // recompute.
    val earningsHistory = remember { mutableStateListOf<Double>() }
    // It is keyed on Unit, so the loop starts once. It reads earningsLifetime through
    // rememberUpdatedState, so it sees each new value without restarting.
    LaunchedEffect(Unit) {
        // One sample every 2.5 s, the spacing computeRatePerMin assumes. Nothing is sampled before
        // the first view arrives; while it is missing the newest sample is repeated, so a failed
        // poll never counts as a drop to 0 followed by fresh growth.
        while (true) {
            (earningsLifetime ?: earningsHistory.lastOrNull())?.let { earningsHistory.add(it) }
            // Drops the oldest samples first, so the window never holds more than 60.
            while (earningsHistory.size > 60) earningsHistory.removeAt(0)
            delay(2_500)
        }
    }
    // With fewer than 2 samples the result is a single 0.0, so the sparkline still has one bar to
    // draw. Otherwise there are n−1 steps and any drop is clamped to 0, e.g. [1.00, 1.02, 1.01]
    // gives [0.02, 0.0].
    val deltas by remember {
        derivedStateOf {
            if (earningsHistory.size < 2) listOf(0.0)
            else earningsHistory.zipWithNext { a, b -> max(0.0, b - a) }
        }
    }
    // ─── QPS: rate over the last 30 task-count samples.
    val tasksLifetime = view?.earnings?.tasksLifetime ?: 0L
    val tasksHistory = remember { mutableStateListOf<Pair<Long, Long>>() } // (epoch ms, count)
    var qps by remember { mutableStateOf(0.0) }
    // Runs at each change of the task count and every 2.5 s while it holds, so qps falls to 0
    // once no task completes; a missing view is not sampled. qps is tasks per second from the
    // oldest kept sample to now, e.g. (0 ms, 100) then (20 000 ms, 110) gives 10 / 20 = 0.5.
    LaunchedEffect(tasksLifetime, view == null) {
        // The view tested here is the one captured when the effect launched. The view == null key
        // restarts the effect whenever that flips, so the loop stops once the view goes missing.
        while (view != null) {
            val now = System.currentTimeMillis()
            // A sample is added on every pass, even if the count has not changed. A restart caused
            // by a new count adds one at once, so samples are not evenly spaced.
            tasksHistory.add(now to tasksLifetime)
            while (tasksHistory.size > 30) tasksHistory.removeAt(0)
            // A single sample leaves qps at its previous value.
            if (tasksHistory.size >= 2) {
                val first = tasksHistory.first()
                // The span runs from the oldest kept sample to now, in seconds.
                val dt = (now - first.first) / 1000.0
                val dn = (tasksLifetime - first.second).toDouble()
                // When dt is 0 (two samples in the same millisecond), qps is set to 0 instead of
                // dividing.
                qps = if (dt > 0) dn / dt else 0.0
            }
            delay(2_500)
        }
    }
    // ─── Elapsed-time tick for the running task line.
    var elapsedSec by remember { mutableStateOf(0L) }
    // The effect restarts for each new runId. Within a run it uses the task captured at launch. A
    // null task shows 0.
    LaunchedEffect(currentTask?.runId) {
        while (true) {
            // coerceAtLeast(0) keeps the timer from going negative when startedAtMs is ahead of the
            // local clock.
            elapsedSec = currentTask?.let {
                ((System.currentTimeMillis() - it.startedAtMs) / 1000).coerceAtLeast(0)
            } ?: 0L
            // A half-second tick keeps the shown seconds within about 0.5 s of the clock.
            delay(500)
        }
    }

    // SpaceBetween pins the brand group to the top, the status group to the middle and the
    // resource group to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── top: corner brand + node id ────────────────────────────────
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("MCP NODE", color = SS_MUTED, fontSize = 11.sp,
                fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                letterSpacing = 4.sp, softWrap = false, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(nodeId, color = SS_MUTED.copy(alpha = 0.7f), fontSize = 10.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                softWrap = false, maxLines = 1)
        }

        // ── center: status ring + earnings + sparkline + activity ─────
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Status dot with concentric pulse rings.
            HeartbeatRing(isConnected, sizeDp = 64, accent = if (isTaskRunning) SS_INFO else SS_LIME)

            // EARNINGS — adaptive font size:
            //   ≤ 6 chars  ($0.00) → 64 sp
            //   7-9 chars            → 52 sp
            //   ≥ 10 chars           → 40 sp
            val earned = view?.earnings?.lifetimeUSD ?: 0.0
            // The length includes the dollar sign and any grouping separators from formatDollars.
            val earnedStr = formatDollars(earned)
            // "$12.34" is 6 chars and gets 64 sp. "$1,234.56" is 9 chars and gets 52 sp.
            // "$12,345.67" is 10 chars and gets 40 sp.
            val earnedSize = when {
                earnedStr.length <= 6 -> 64.sp
                earnedStr.length <= 9 -> 52.sp
                else -> 40.sp
            }
            // Lime is used only once something has been earned; zero stays muted.
            Text(
                text = earnedStr,
                color = if (earned > 0) SS_LIME else SS_MUTED,
                fontSize = earnedSize, fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                softWrap = false, maxLines = 1)

            // Sparkline — earnings deltas at ~2.5 s/sample.
            EarningsSparkline(deltas, accent = if (isTaskRunning) SS_INFO else SS_LIME)

            // Earning rate. computeRatePerMin extrapolates from total
            // accumulated growth over the visible window.
            val ratePerMin = computeRatePerMin(earningsHistory)
            // Any positive rate shows the "earning" text, even one below half a cent that formats
            // as "$0.00".
            Text(
                if (ratePerMin > 0) "earning · ${"$%.2f".format(ratePerMin)} / min" else "earning · idle",
                color = SS_MUTED, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                softWrap = false, maxLines = 1)

            // Activity line — only when a task is running.
            if (isTaskRunning && currentTask != null) {
                // Integer percent, e.g. 37 of 120 frames gives 3700 / 120 = 30%. framesExpected of 0
                // shows "·" instead of dividing by zero.
                val pct = if (currentTask.framesExpected > 0)
                    "${(currentTask.framesUploaded * 100 / currentTask.framesExpected).coerceIn(0, 100)}%"
                else "·"
                // The kind is upper-cased and the elapsed time is shown as hh:mm:ss.
                Text(
                    "▶ ${currentTask.kind.uppercase()} · ${formatElapsed(elapsedSec)} · $pct",
                    color = SS_INFO, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                    softWrap = false, maxLines = 1)
            }
        }

        // ── bottom: resource row + sandbox marker ─────────────────────
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Missing telemetry shows as zeros rather than hiding the cells.
            ResourceRow(qps = qps,
                batteryPct = view?.telemetry?.batteryPct ?: 0,
                memTotalGB = view?.telemetry?.memTotalGB ?: 0.0,
                cpuCores = view?.telemetry?.cpuCores ?: 0)
            Spacer(Modifier.height(10.dp))
            Text("🔒 sandboxed · this device only · tap to wake",
                color = SS_MUTED.copy(alpha = 0.7f), fontSize = 10.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                softWrap = false, maxLines = 1)
        }
    }
}

/**
 * When inactive, it draws a dim disc with a muted center dot and returns before any transition is
 * created. When active, two rings grow from 0.4 to full radius while fading from alpha 0.7 to 0
 * over 2 s, with a 1 s delay on the second. A solid dot sits at the center.
 */
@Composable
private fun HeartbeatRing(active: Boolean, sizeDp: Int, accent: Color) {
    if (!active) {
        // Static dot when offline.
        Box(
            modifier = Modifier.size(sizeDp.dp).clip(RoundedCornerShape(50))
                .background(SS_LIME_DIM.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The inner dot is a quarter of the size by integer division, e.g. 64 gives 16 dp.
            Box(modifier = Modifier.size((sizeDp / 4).dp).clip(RoundedCornerShape(50))
                .background(SS_MUTED))
        }
        return
    }
    val transition = rememberInfiniteTransition(label = "heartbeat")
    // Two-stage expanding ring — staggered by 1 s, fades out as it grows.
    val scale by transition.animateFloat(
        initialValue = 0.4f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ), label = "scale",
    )
    val alpha by transition.animateFloat(
        initialValue = 0.7f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ), label = "alpha",
    )
    val scale2 by transition.animateFloat(
        initialValue = 0.4f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, delayMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ), label = "scale2",
    )
    val alpha2 by transition.animateFloat(
        initialValue = 0.7f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, delayMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ), label = "alpha2",
    )
    Canvas(modifier = Modifier.size(sizeDp.dp)) {
        // The radius is half the smaller side, so a ring at scale 1.0 just touches the canvas
        // edge.
        val r = size.minDimension / 2
        val c = Offset(size.width / 2, size.height / 2)
        drawCircle(accent.copy(alpha = alpha), r * scale, c)
        drawCircle(accent.copy(alpha = alpha2), r * scale2, c)
        // The center dot is drawn last, at 18% of the radius, so it stays on top of both rings.
        drawCircle(accent, r * 0.18f, c)
    }
}

/**
 * Draws one vertical bar per delta, scaled against the largest delta in the list.
 */
@Composable
private fun EarningsSparkline(deltas: List<Double>, accent: Color) {
    Canvas(modifier = Modifier.fillMaxWidth(0.7f).height(36.dp)) {
        if (deltas.isEmpty()) return@Canvas
        // The floor of 0.0001 avoids dividing by zero when every delta is 0; those bars then get
        // zero height.
        val maxV = deltas.max().coerceAtLeast(0.0001)
        val w = size.width; val h = size.height
        val n = deltas.size
        // Baseline
        drawLine(SS_MUTED.copy(alpha = 0.2f), start = Offset(0f, h - 1), end = Offset(w, h - 1),
            strokeWidth = 1f)
        // Each bar's slot is w / n wide: 70% bar and 30% gap. For example, w = 280 with 59 deltas
        // gives slots of about 4.75 and bars of about 3.32.
        val barW = (w / n.coerceAtLeast(1)) * 0.7f
        val gap = (w / n.coerceAtLeast(1)) * 0.3f
        deltas.forEachIndexed { i, v ->
            val barH = ((v / maxV).toFloat()).coerceIn(0f, 1f) * (h - 2)
            val x = i * (barW + gap)
            val y = h - barH - 1
            // The stroke is at least 2 px so thin bars stay visible. Zero deltas are drawn in
            // faded muted gray.
            drawLine(
                color = if (v > 0) accent else SS_MUTED.copy(alpha = 0.35f),
                start = Offset(x + barW / 2, y),
                end = Offset(x + barW / 2, h - 1),
                strokeWidth = max(2f, barW),
            )
        }
    }
}

/**
 * Shows four label/value cells spread evenly and separated by dots.
 */
@Composable
private fun ResourceRow(qps: Double, batteryPct: Int, memTotalGB: Double, cpuCores: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(0.85f),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ResourceCell("QPS", "%.2f".format(qps))
        ResourceDot()
        ResourceCell("BAT", "$batteryPct%")
        ResourceDot()
        // toInt truncates, so 7.8 GB shows as "7G".
        ResourceCell("RAM", "${memTotalGB.toInt()}G")
        ResourceDot()
        ResourceCell("CPU", "${cpuCores}c")
    }
}

/**
 * The label is muted and spaced out; the value is bold in SS_TEXT.
 */
@Composable private fun ResourceCell(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = SS_MUTED, fontSize = 10.sp,
            fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
            softWrap = false, maxLines = 1)
        Spacer(Modifier.width(4.dp))
        Text(value, color = SS_TEXT, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            softWrap = false, maxLines = 1)
    }
}
@Composable private fun ResourceDot() {
    Text("·", color = SS_MUTED, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        softWrap = false, maxLines = 1)
}

/**
 * For example, 3725 s gives "01:02:05". Hours do not wrap, so 360 000 s gives "100:00:00".
 */
private fun formatElapsed(secs: Long): String {
    val h = secs / 3600
    val m = (secs % 3600) / 60
    val s = secs % 60
    return "%02d:%02d:%02d".format(h, m, s)
}

/**
 * From 1000 up, grouping separators are added, e.g. 1234.5 gives "$1,234.50". String.format uses
 * the default locale, so the separator and decimal marks follow it.
 */
private fun formatDollars(d: Double): String =
    if (d >= 1000) "$%,.2f".format(d) else "$%.2f".format(d)

/**
 * Samples are taken 2.5 s apart. Example: 5 samples span 10 s, a gain of 0.05 gives 0.30 per
 * minute. A net drop returns 0.
 */
private fun computeRatePerMin(history: List<Double>): Double {
    if (history.size < 2) return 0.0
    // Only the two endpoints are used, so a dip between them does not change the result.
    val first = history.first()
    val last = history.last()
    val sampleSeconds = 2.5
    // A full window of 60 samples spans 59 × 2.5 = 147.5 s. A gain of 0.59 over that window gives
    // 60 / 147.5 × 0.59 = 0.24 per minute.
    val totalSeconds = (history.size - 1) * sampleSeconds
    if (totalSeconds <= 0) return 0.0
    val gain = max(0.0, last - first)
    return (60.0 / totalSeconds) * gain
}

/**
 * This private palette is shared by every composable here. SS_INFO replaces SS_LIME as the ring
 * and sparkline accent while a task runs.
 */
private val SS_BG = Color(0xFF050507)
private val SS_LIME = Color(0xFFB8E000)
private val SS_LIME_DIM = Color(0xFF6E8500)
private val SS_TEXT = Color(0xFFE6E6E6)
private val SS_MUTED = Color(0xFF6A6A70)
private val SS_INFO = Color(0xFF6BD9FF)
