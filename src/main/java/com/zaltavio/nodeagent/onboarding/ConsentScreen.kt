/*
 * Shows a full-screen disclosure that the user must tick before continuing, then reports the
 * choice through two callbacks. ConsentScreen holds a single local state, the checkbox value,
 * which enables or disables the accept button. The decline button is never gated. The disclosure
 * scrolls inside a card so the checkbox and buttons stay reachable on short screens. Bullet draws
 * one bulleted line in the same body style.
 */
package com.zaltavio.nodeagent.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Neither callback fires when the checkbox changes; onAccept can only fire while the box is
 * ticked. Storing the decision and navigating afterwards are left to the caller.
 */
@Composable
fun ConsentScreen(onAccept: () -> Unit, onDecline: () -> Unit) {
    // remember keeps the value across recompositions, but not across configuration changes,
    // because this is not rememberSaveable. Rotating the device therefore unticks the box.
    var accepted by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize()) {
        // spacedBy(16.dp) adds 16 dp between each pair of children, so the heading-to-card gap is
        // 16 + 4 + 16 = 36 dp once the Spacer is counted.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Participation disclosure", style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(4.dp))

            // weight(1f) gives the card whatever height the heading, checkbox row and buttons
            // leave over, so those stay on screen; the text scrolls inside it.
            Card(
                modifier = Modifier
                    .weight(1f)
            ) {
                // verticalScroll comes before padding, so the 16 dp inset sits inside the scrolled
                // content and moves with the text. The literal's lines start at column zero, so
                // trimIndent only drops the blank first and last lines.
                Text(
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    text = """
mcp360 is a decentralised distributed computing network for AI inference.

By participating you acknowledge the following:

1. EXCLUSIVE MCP USE
Your device will run exclusively as an MCP inference worker. Your device will only process AI inference tasks submitted by mcp360. You will not receive tasks from any other source.

2. RESOURCE USAGE
While the Node is ACTIVE, mcp360 will use a portion of your device's CPU cycles, RAM, and network bandwidth. You can toggle this at any time from the dashboard.

3. BATTERY IMPACT
On battery-powered devices, expect increased battery drain while the Node is active. For mobile devices, you can choose to restrict processing to when the device is charging.

4. NETWORK USAGE
mcp360 does not impose bandwidth limits. Token throughput is determined by your device and connection quality.

5. PRIVACY
mcp360 will not access or transmit personal files, contacts, messages, or data stored on your device. Task payloads are processed in memory only and never written to disk.

6. COERCION POLICY
mcp360 reserves the right to restrict or revoke your Node's processing tier for violations of the mcp360 Terms of Service, including but not limited to running malicious tasks or spoofing hardware capabilities. Eligibility evaluations are not challengeable.

7. VOLUNTARY PARTICIPATION
Participation is entirely voluntary. You may stop at any time from the dashboard. Stopping will end any in-flight task.
                    """.trimIndent()
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // checked is driven entirely by accepted, so without the write-back in
                // onCheckedChange a tap would never change the box.
                Checkbox(
                    checked = accepted,
                    onCheckedChange = { accepted = it }
                )
                Text(
                    "I have read and agree to the disclosure above.",
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width left after the 12 dp
                // gap into equal halves.
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f)
                ) { Text("Decline") }

                // The button is disabled until the box is ticked and is disabled again if the box
                // is unticked.
                Button(
                    onClick = onAccept,
                    enabled = accepted,
                    modifier = Modifier.weight(1f)
                ) { Text("Accept & Continue") }
            }
        }
    }
}

@Composable
private fun Bullet(text: String) {
    // Top alignment keeps the bullet level with the first line when the text wraps. Because the
    // second Text has no weight, it is measured in the width the bullet leaves, so wrapped lines
    // stay indented past the bullet.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("•  ", style = MaterialTheme.typography.bodyMedium)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
