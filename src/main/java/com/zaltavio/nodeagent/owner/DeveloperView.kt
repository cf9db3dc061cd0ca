/*
 * Lays out the developer screen as a dark, scrolling column: a header row with a way back to
 * simple mode and a button for the top sheet, then titled sections built by Section.
 * CurrentTaskCard renders the task passed in and offers cancel only while it runs. The
 * traffic-control section is wrapped in AdminGate, so whether it appears depends on that gate. The
 * top sheet is composed after the column and shows while showTop is set.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Developer mode: the current task with its cancel button, then the endurance trigger, the
 * fleet, referrals and (for admins) traffic control, one section each.
 */
@Composable
fun DeveloperView(nodeId: String, httpBase: String, currentTask: DeviceDebug.TaskInfo?, onBack: () -> Unit) {
    // Local state, not saved, so the sheet is closed whenever the developer view is composed anew.
    var showTop by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF050507))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 24.dp),
    ) {
        Row {
            TextButton(onClick = onBack) { Text("← Simple view", color = Color(0xFFB8E000)) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { showTop = true }) { Text("top", color = Color(0xFF6BE0E0)) }
        }
        Section("CURRENT TASK") { CurrentTaskCard(httpBase, nodeId, currentTask) }
        Section("ENDURANCE") { EnduranceTriggerPanel(httpBase, nodeId) }
        Section("MY DEVICES") { MyDevicesPanel(httpBase, nodeId) }
        Section("REFER A FRIEND") { ReferAFriendPanel(httpBase, nodeId) }
        AdminGate(httpBase, nodeId) {
            Section("TRAFFIC CONTROL") { UCPRouterControlPanel(httpBase, nodeId) }
        }
    }
    // Composed after the column, so it draws over it.
    if (showTop) TopSheet(onDismiss = { showTop = false })
}

@Composable
private fun CurrentTaskCard(httpBase: String, nodeId: String, task: DeviceDebug.TaskInfo?) {
    if (task == null) {
        Text("idle — no task yet", color = Color(0xFF7A7A7A), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        return
    }
    // The frame counter appears only for tasks that expect frames. For example, 3 of 10 uploaded
    // shows " · frames 3/10", and 0 expected adds nothing.
    val frames = if (task.framesExpected > 0) " · frames ${task.framesUploaded}/${task.framesExpected}" else ""
    Text("${task.kind} · ${task.status}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace)
    Text("run_id ${task.runId}", color = Color(0xFF7A7A7A), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    Text("${task.elapsedSec}s · in ${task.bytesIn}B · out ${task.bytesOut}B$frames", color = Color(0xFF6BE0E0),
        fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    // Cancel is offered only while the status is "running". Once taskFinished sets another status,
    // the card shows that status without a button.
    if (task.status == "running") {
        Spacer(Modifier.height(6.dp))
        CancelTaskButton(httpBase, nodeId, task.runId)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The spacer sits above each section, so even the first section is set 14 dp below the header
    // row.
    Spacer(Modifier.height(14.dp))
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF111111), RoundedCornerShape(4.dp))
            .padding(12.dp),
    ) {
        Text(title, color = Color(0xFFB8E000), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp)
        Spacer(Modifier.height(8.dp))
        content()
    }
}
