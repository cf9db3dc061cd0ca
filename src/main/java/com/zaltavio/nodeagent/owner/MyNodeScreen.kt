/*
 * Draws an owner status screen for one node: a status line with a coloured dot, a large
 * lifetime-earnings figure with a gain sparkline and a per-minute rate, task counts, and buttons
 * for a developer view and for disconnecting. MyNodeScreen turns the OwnerView and TaskInfo into
 * connected and running flags and passes them, or the view itself, down to private composables.
 * EarningsHero keeps its own remembered history of lifetime-earnings samples, filled by a
 * coroutine every 2.5 s. Both computeRatePerMin and the sparkline read that one history. The
 * colour constants hold the dark palette the pieces share.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val SM_BG = Color(0xFF050507)
private val SM_SURFACE = Color(0xFF18181B)
private val SM_LIME = Color(0xFFB8E000)
private val SM_LIME_DIM = Color(0xFF6E8500)
private val SM_TEXT = Color(0xFFE6E6E6)
private val SM_MUTED = Color(0xFF6A6A70)
private val SM_BUTTON_BG = Color(0xFF24242A)

@Composable
fun MyNodeScreen(
    nodeId: String,
    view: OwnerView?,
    currentTask: DeviceDebug.TaskInfo?,
    onSwitchToDeveloper: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // A null view counts as disconnected, and any status string other than "offline" counts as
    // connected.
    val isConnected = view != null && view.status != "offline"
    // Only the exact status "running" counts, and a null task counts as not running.
    val isTaskRunning = currentTask?.status == "running"

    Surface(modifier = Modifier.fillMaxSize(), color = SM_BG) {
        // SpaceBetween puts the status row at the top, the earnings hero in the middle and the
        // stats and buttons at the bottom.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StatusRow(isConnected, isTaskRunning)
            EarningsHero(view, isTaskRunning)
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                FleetStats(view)
                Spacer(Modifier.height(8.dp))
                DeveloperViewButton(onClick = onSwitchToDeveloper)
                Spacer(Modifier.height(4.dp))
                Text(
                    "🔒 sandboxed · this device only",
                    color = SM_MUTED.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.sp,
                    softWrap = false,
                    maxLines = 1,
                )
                TextButton(onClick = onDisconnect) {
                    Text("Disconnect", color = SM_MUTED, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun StatusRow(
    isConnected: Boolean,
    isTaskRunning: Boolean,
) {
    // A running task takes precedence over the connection state, so it shows sky blue even when
    // the view is missing.
    val dotColor =
        when {
            isTaskRunning -> Color(0xFF6BD9FF) // sky blue when working
            isConnected -> SM_LIME
            else -> Color(0xFFFF6B6B)
        }
    val statusLabel =
        when {
            isTaskRunning -> "Working · earning right now"
            isConnected -> "Node online · earning 24/7"
            else -> "Reconnecting…"
        }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot pulses only while connected, so a running task with no view shows a steady blue
        // dot.
        PulseDot(active = isConnected, color = dotColor, sizeDp = 12)
        Spacer(Modifier.size(10.dp))
        Text(
            text = statusLabel,
            color = SM_TEXT,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun PulseDot(
    active: Boolean,
    color: Color,
    sizeDp: Int,
) {
    // RoundedCornerShape(50) means 50 percent corners, which turns the square box into a circle.
    if (!active) {
        Box(modifier = Modifier.size(sizeDp.dp).clip(RoundedCornerShape(50)).background(color))
        return
    }
    val transition = rememberInfiniteTransition(label = "mynode-pulse")
    // Alpha goes from 0.5 to 1.0 in 1200 ms and then back, so one full pulse takes 2.4 s.
    val alpha =
        transition.animateFloat(
            initialValue = 0.5f,
            targetValue = 1.0f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "alpha",
        )
    // alpha.value is read inside onDraw, so each animation frame only redraws the circle and does
    // not recompose.
    Canvas(
        modifier = Modifier.size(sizeDp.dp),
        onDraw = {
            drawCircle(
                color = color.copy(alpha = alpha.value),
                radius = size.minDimension / 2f,
                center = Offset(size.width / 2f, size.height / 2f),
            )
        },
    )
}

@Composable
private fun EarningsHero(
    view: OwnerView?,
    isTaskRunning: Boolean,
) {
    // Sample lifetime earnings every 2.5 s; the samples give a $/min rate
    // and a sparkline of the gain between consecutive samples.
    val earningsUsd = view?.earnings?.lifetimeUSD ?: 0.0
    // The history survives recomposition, but it starts empty again whenever EarningsHero leaves
    // and re-enters composition.
    val history = remember { mutableStateListOf<Double>() }
    // rememberUpdatedState lets the long-lived loop read the newest lifetimeUSD without restarting
    // the effect.
    val tick by rememberUpdatedState(view?.earnings?.lifetimeUSD)
    // Keyed on Unit, the loop starts once per composition and is cancelled when the composable
    // leaves.
    LaunchedEffect(Unit) {
        // One sample every 2.5 s, the spacing computeRatePerMin assumes. Nothing is sampled before
        // the first view arrives; while it is missing the newest sample is repeated, so a failed
        // poll never counts as a drop to 0 followed by fresh growth.
        while (true) {
            (tick ?: history.lastOrNull())?.let { history.add(it) }
            // Keeping 60 samples at 2.5 s spacing gives a first-to-last span of 59 × 2.5 = 147.5
            // s.
            while (history.size > 60) history.removeAt(0) // ~2.5min window
            delay(2_500)
        }
    }
    // The history is snapshot state read here, so each added sample triggers recomposition and a
    // fresh rate.
    val rate = computeRatePerMin(history)

    // Render deltas as bar heights for the sparkline. Last bar = newest tick.
    val deltas by remember {
        // Drops are clamped to zero. For example, the samples [1.00, 1.05, 1.05, 1.02] give the
        // bars [0.05, 0.0, 0.0].
        derivedStateOf {
            // With fewer than two samples there is no gain to show, so a single zero bar stands
            // in.
            if (history.size < 2) {
                listOf(0.0)
            } else {
                history.zipWithNext { a, b -> (b - a).coerceAtLeast(0.0) }
            }
        }
    }

    // With a comma-grouping locale, 12.34 gives "$12.34" (6 characters, 64 sp), 1234.5 gives
    // "$1,234.50" (9 characters, 52 sp), and 12345.6 gives "$12,345.60" (10 characters, 40 sp).
    val earnedStr = formatDollars(earningsUsd)
    // Shrink the hero text as the amount string grows so longer amounts still fit.
    val heroSize =
        when {
            earnedStr.length <= 6 -> 64.sp
            earnedStr.length <= 9 -> 52.sp
            else -> 40.sp
        }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Lime appears only once earnings are above zero, and a missing view shows a muted $0.00.
        Text(
            text = earnedStr,
            color = if (earningsUsd > 0) SM_LIME else SM_MUTED,
            fontSize = heroSize,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            "earned · all time",
            color = SM_MUTED,
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 1.sp,
            softWrap = false,
            maxLines = 1,
        )
        // The accent turns sky blue while a task runs, which matches the status dot.
        SimpleSparkline(deltas = deltas, accent = if (isTaskRunning) Color(0xFF6BD9FF) else SM_LIME)
        // ${"$"} puts a literal dollar sign in the format string. A rate of 0.243 renders as
        // "+$0.24 / min", and a zero rate shows "earning steady".
        Text(
            text =
                if (rate > 0) "+${"$"}%.2f / min".format(rate) else "earning steady",
            color = SM_MUTED,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun SimpleSparkline(
    deltas: List<Double>,
    accent: Color,
) {
    // Each bar gets a slot of width w/n, split into 70 percent bar and 30 percent gap. For
    // example, w = 700 and n = 10 give a slot of 70, a bar of 49 and a gap of 21. Heights scale to
    // the largest delta, and the 0.0001 floor avoids dividing by zero when every delta is zero.
    Canvas(
        modifier = Modifier.fillMaxWidth(0.7f).height(28.dp),
        onDraw = {
            if (deltas.isEmpty()) return@Canvas
            val maxV = deltas.max().coerceAtLeast(0.0001)
            val w = size.width
            val h = size.height
            val n = deltas.size
            // Faint baseline.
            drawLine(color = SM_MUTED.copy(alpha = 0.2f), start = Offset(0f, h - 1f), end = Offset(w, h - 1f), strokeWidth = 1f)
            // Bars — equally spaced. Gaps between bars when n > 1.
            val barW = (w / n.coerceAtLeast(1)) * 0.7f
            val gap = (w / n.coerceAtLeast(1)) * 0.3f
            deltas.forEachIndexed { i, v ->
                val barH = ((v / maxV).toFloat().coerceIn(0f, 1f)) * (h - 2f)
                // x is the left edge of slot i, and each bar is drawn as a thick vertical line
                // through the middle of its bar width.
                val x = i * (barW + gap)
                // Heights are scaled into h - 2 and offset by 1 px, so bars rise from the baseline
                // at h - 1 and never pass the top.
                val y = h - barH - 1f
                // A zero delta gives a zero-height bar, so in practice its muted colour only
                // paints a stroke-wide cap on the baseline.
                val barColor = if (v > 0) accent else SM_MUTED.copy(alpha = 0.3f)
                // The stroke is at least 2 px wide, so bars stay visible when many samples make
                // the slots narrow.
                drawLine(color = barColor, start = Offset(x + barW / 2f, y), end = Offset(x + barW / 2f, h - 1f), strokeWidth = barW.coerceAtLeast(2f))
            }
        },
    )
}

@Composable
private fun FleetStats(view: OwnerView?) {
    // A missing view or missing earnings shows as zero tasks and hides the in-flight line.
    val tasks = view?.earnings?.tasksLifetime ?: 0L
    val running = view?.earnings?.tasksInFlight ?: 0L
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // %,d groups digits, so 12345 reads "12,345 tasks served" in a comma-grouping locale.
        Text(
            text = "%,d tasks served".format(tasks),
            color = SM_TEXT,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            softWrap = false,
            maxLines = 1,
        )
        // The in-flight line and its spacer appear only when at least one task is in flight.
        if (running > 0) {
            Spacer(Modifier.height(2.dp))
            Text(
                "$running in flight right now",
                color = Color(0xFF6BD9FF),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun DeveloperViewButton(onClick: () -> Unit) {
    // The button spans 85 percent of the column width.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(0.85f),
        shape = RoundedCornerShape(10.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = SM_BUTTON_BG,
                contentColor = SM_TEXT,
            ),
    ) {
        Text("Developer view", color = SM_TEXT)
    }
}

/**
 * Grouping applies only from 1000 up, so 999.999 rounds to "$1000.00" without a separator, while
 * 1000.0 gives "$1,000.00".
 */
private fun formatDollars(d: Double): String = if (d >= 1000) "$%,.2f".format(d) else "$%.2f".format(d)

/**
 * Only the first and last samples count, so a dip in the middle does not change the result. With
 * 60 samples running from 1.00 to 1.59, the span is 147.5 s and the rate is 0.59 × 60 / 147.5 =
 * 0.24 per minute.
 */
private fun computeRatePerMin(history: List<Double>): Double {
    // Samples are taken 2.5s apart: the gain from the first to the
    // last sample over that span is scaled to one minute.
    if (history.size < 2) return 0.0
    val first = history.first()
    val last = history.last()
    val sampleSeconds = 2.5
    val totalSeconds = (history.size - 1) * sampleSeconds
    if (totalSeconds <= 0) return 0.0
    // A net decrease over the window is clamped so it reports a zero rate instead of a negative
    // one.
    val gain = (last - first).coerceAtLeast(0.0)
    return gain * (60.0 / totalSeconds)
}
