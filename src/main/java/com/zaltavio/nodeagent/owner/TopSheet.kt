/*
 * Renders a dense, terminal-style bottom sheet of CPU, memory and disk figures. TopSheet starts a
 * coroutine that samples SystemHealth into a nullable snapshot state about once a second, and
 * shows a placeholder until the first stored result arrives. For each resource it then works out a
 * used percentage and key/value rows and passes them to TopSection, which draws a colour-coded bar
 * and a small table. formatBytesShortLocal turns byte counts into short unit strings for those
 * rows.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Bottom-sheet "top" view, styled densely like the `top` command.
 * Auto-refreshes at 1Hz while open. Dismissed by tapping outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopSheet(onDismiss: () -> Unit) {
  val ctx = LocalContext.current
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // Stays null until the loop stores its first sample; while it is null the body shows only the
  // "sampling…" line.
  var snap by remember { mutableStateOf<SystemHealth.Snapshot?>(null) }
  // Moves through 0..3 by modulo once per stored sample, so the spinner glyph changes on each
  // refresh, e.g. 3 becomes (3 + 1) % 4 = 0.
  var spinIdx by remember { mutableStateOf(0) }
  val spin = listOf("◐", "◓", "◑", "◒")
  // Keyed on Unit, so the effect starts once when the sheet enters composition. Compose cancels it
  // when the sheet leaves, which is what ends the endless loop. The first sample's result is
  // discarded, and a 150 ms pause follows before the loop starts storing results.
  LaunchedEffect(Unit) {
    SystemHealth.sample(ctx)
    delay(150)
    while (true) { snap = SystemHealth.sample(ctx); spinIdx = (spinIdx + 1) % spin.size; delay(1000) }
  }
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = Color(0xFF080808),
  ) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .padding(bottom = 24.dp),
      verticalArrangement = Arrangement.Top,
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(vertical = 6.dp),
      ) {
        Text(spin[spinIdx], fontSize = 13.sp, fontFamily = FontFamily.Monospace,
          fontWeight = FontWeight.Bold, color = Color(0xFF6BE0E0),
          modifier = Modifier.padding(end = 8.dp),
        )
        Text("top -p mcp", fontSize = 13.sp, fontFamily = FontFamily.Monospace,
          fontWeight = FontWeight.Bold, color = Color(0xFFB8E000), letterSpacing = 1.sp)
        // Takes up the leftover width, pushing the refresh label to the right edge.
        Spacer(Modifier.weight(1f))
        Text("1Hz refresh", fontSize = 10.sp, fontFamily = FontFamily.Monospace,
          color = Color(0xFF7A7A7A))
      }
      Text(
        "Live system metrics from /proc/stat, /proc/self/stat, ActivityManager, StatFs. Tap outside to close.",
        fontSize = 11.sp, color = Color(0xFF9A9A9A), lineHeight = 14.sp,
      )
      Spacer(Modifier.height(12.dp))

      // The labelled return leaves only the Column lambda, so none of the sections below render
      // until a snapshot exists.
      val s = snap ?: run {
        Text("sampling…", fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
        return@Column
      }
      TopSection(
        label = "CPU",
        usedPct = s.cpuProcessOneCorePct.coerceAtMost(100),
        rows = listOf(
          "mcp-node" to "${s.cpuProcessOneCorePct}% of 1 core (≈ ${s.cpuProcessPct}% of total)",
          "system"   to if (s.cpuTotalAvailable) "${s.cpuTotalPct}%" else "—  (Android SELinux: /proc/stat blocked for untrusted_app)",
          "free"     to if (s.cpuTotalAvailable) "${(100 - s.cpuTotalPct).coerceIn(0, 100)}%" else "—",
          "cores"    to "${s.cpuCores}",
        ),
      )
      Spacer(Modifier.height(10.dp))
      TopSection(
        label = "MEM",
        usedPct = ((s.ramTotal - s.ramFree).coerceAtLeast(0L) * 100 / s.ramTotal.coerceAtLeast(1L)).toInt(),
        rows = listOf(
          "used"     to "${formatBytesShortLocal(s.ramTotal - s.ramFree)} of ${formatBytesShortLocal(s.ramTotal)}",
          "mcp-node" to formatBytesShortLocal(s.ramProcess),
          "free"     to formatBytesShortLocal(s.ramFree),
        ),
      )
      Spacer(Modifier.height(10.dp))
      TopSection(
        label = "DISK",
        usedPct = ((s.diskTotal - s.diskFree).coerceAtLeast(0L) * 100 / s.diskTotal.coerceAtLeast(1L)).toInt(),
        rows = listOf(
          "used"     to "${formatBytesShortLocal(s.diskTotal - s.diskFree)} of ${formatBytesShortLocal(s.diskTotal)}",
          "mcp-node" to formatBytesShortLocal(s.diskProcess),
          "free"     to formatBytesShortLocal(s.diskFree),
        ),
      )
      Spacer(Modifier.height(16.dp))
      Text("# raw counters", fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF6BE0E0), fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(4.dp))
      Text("ts_ms       ${s.tsMs}",          fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("ram_total   ${s.ramTotal}",     fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("ram_free    ${s.ramFree}",      fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("ram_proc    ${s.ramProcess}",   fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("disk_total  ${s.diskTotal}",    fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("disk_free   ${s.diskFree}",     fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
      Text("disk_proc   ${s.diskProcess}",  fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF7A7A7A))
    }
  }
}

/**
 * Picks the bar colour from the raw usedPct: 85 and above is red, 60 to 84 is amber, and anything
 * lower is green. Each row's key is shown in grey at a fixed width, followed by its value in bold
 * white.
 */
@Composable
private fun TopSection(label: String, usedPct: Int, rows: List<Pair<String, String>>) {
  val barColor =
    if (usedPct >= 85) Color(0xFFFF6B6B)
    else if (usedPct >= 60) Color(0xFFF2C14E)
    else Color(0xFFB8E000)
  Column(
    Modifier
      .fillMaxWidth()
      .background(Color(0xFF111111), RoundedCornerShape(4.dp))
      .padding(12.dp),
    verticalArrangement = Arrangement.Top,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(label, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
        color = barColor, modifier = Modifier.width(48.dp))
      val pct = usedPct.coerceIn(0, 100)
      val cells = 24
      // Integer division rounds down, so 50% fills 12 of 24 cells, 99% fills 23, and only 100%
      // fills all 24.
      val filled = pct * cells / 100
      val bar = "▓".repeat(filled) + "░".repeat(cells - filled)
      Text(bar, fontSize = 13.sp, fontFamily = FontFamily.Monospace, color = barColor,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
      Text("${pct}%", fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        color = barColor, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(6.dp))
    rows.forEach { (k, v) ->
      Row(Modifier.padding(vertical = 1.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Padding the key to 10 characters inside a fixed 80 dp slot lines up the value column
        // across rows and sections.
        Text(k.padEnd(10), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
          color = Color(0xFF7A7A7A), modifier = Modifier.width(80.dp))
        Text(v, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Color.White, fontWeight = FontWeight.Bold)
      }
    }
  }
}

/**
 * Picks the largest unit (B, K, M or G) whose threshold the value stays under. K values are
 * truncated integers, e.g. 1536 gives "1K". M and G values get one decimal, e.g. 1.5 GiB gives
 * "1.5G". format uses the default locale, so the decimal separator can be a comma. A negative
 * input passes the first check and prints as plain bytes.
 */
private fun formatBytesShortLocal(b: Long): String = when {
  b < 1024L -> "${b}B"
  b < 1024L * 1024 -> "${b / 1024}K"
  b < 1024L * 1024 * 1024 -> "%.1fM".format(b / 1024.0 / 1024.0)
  else -> "%.1fG".format(b / 1024.0 / 1024.0 / 1024.0)
}
