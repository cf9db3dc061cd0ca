/*
 * Shows a referral panel for one node. A coroutine polls the registry's referral endpoint for that
 * node ID, stores the decoded response in Compose state, and fetches the QR image once a usable
 * response arrives. The panel then shows one of four views from that state: loading, unreachable
 * registry, device not yet claimed, or the code, counts, invite link and share controls. Both
 * network helpers run on the IO dispatcher, use plain HttpURLConnection GETs and turn any non-200
 * status or exception into null, which the UI treats as a failed fetch.
 */
package com.zaltavio.nodeagent.owner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

/**
 * Ignoring unknown keys lets the registry add fields to the referral response without making
 * decoding throw and the panel fall back to its error text.
 */
private val referJson = Json { ignoreUnknownKeys = true }

/**
 * Refer-a-friend panel. Fetches the referral code, invite URL and QR image
 * URL from the registry, shows the QR, and offers a Share button that lets
 * the user pick the channel (WhatsApp / Messages / Gmail / email / copy).
 *
 * Refreshes every 60s.
 */
@Composable
fun ReferAFriendPanel(httpBase: String, nodeId: String) {
    val ctx = LocalContext.current
    // Not keyed on httpBase or nodeId, so after either changes the previous response stays on
    // screen until the restarted loop's first fetch replaces it; loading likewise stays false
    // after the first fetch.
    var resp by remember { mutableStateOf<ReferralResp?>(null) }
    // Keyed on httpBase and nodeId so a change drops the old QR image; the loop only fetches the
    // image while this is null, so this reset is what lets a new node's QR load.
    var qrBitmap by remember(httpBase, nodeId) { mutableStateOf<Bitmap?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Changing either key cancels this loop and starts a new one, and leaving composition cancels
    // it too; delay is the suspension point where that cancellation takes effect.
    LaunchedEffect(httpBase, nodeId) {
        while (true) {
            val r = withContext(Dispatchers.IO) { fetchReferral(httpBase, nodeId) }
            // A failed fetch writes null here even after earlier successes, so one bad tick
            // switches the panel to the error text until a later tick succeeds; the cached QR
            // bitmap is kept.
            resp = r
            loading = false
            // Only fetch the QR image once; later ticks reuse the same bitmap.
            if (r != null && !r.unenrolled && r.qrUrl.isNotEmpty() && qrBitmap == null) {
                // If the download or decode fails this stays null, so the next tick, 60 seconds
                // later, tries again.
                qrBitmap = withContext(Dispatchers.IO) { fetchBitmap(r.qrUrl) }
            }
            delay(60_000L)
        }
    }

    Column {
        Text(
            "Spread the word. Anyone you invite gets their own UCP — they can run their phone, laptop, or cloud VM as a paid node in the platform.",
            color = Color(0xFF9A9A9A),
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
        Spacer(Modifier.height(10.dp))

        if (loading) {
            Text("loading…", color = Color(0xFF7A7A7A), fontSize = 11.sp,
                 fontFamily = FontFamily.Monospace)
        } else if (resp == null) {
            Text("Couldn't reach the registry. Check your connection.",
                 color = Color(0xFFFF6B6B), fontSize = 11.sp,
                 fontFamily = FontFamily.Monospace)
        } else if (resp!!.unenrolled) {
            Text(
                "This device isn't yet claimed by a tenant. Claim it from the registry's /my dashboard, then your referral code will appear here.",
                color = Color(0xFFF2C14E),
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        } else {
            ReferContent(ctx, resp!!, qrBitmap)
        }
    }
}

@Composable
private fun ReferContent(ctx: Context, r: ReferralResp, qrBitmap: Bitmap?) {
    Column {
        // QR + code + stats row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 140 dp white tile with 8 dp padding keeps a white margin around the QR
            // image and keeps the row the same size while the image is still loading.
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .background(Color.White, RoundedCornerShape(6.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR for ${r.inviteUrl}",
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text("QR…", color = Color.Black, fontSize = 12.sp,
                         fontFamily = FontFamily.Monospace)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column whatever row width is left after the 140 dp tile and
            // the 12 dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text("YOUR CODE",
                     color = Color(0xFF7A7A7A),
                     fontSize = 10.sp,
                     fontFamily = FontFamily.Monospace,
                     letterSpacing = 1.5.sp)
                Spacer(Modifier.height(2.dp))
                Text(r.code, color = Color(0xFFB8E000),
                     fontSize = 22.sp, fontWeight = FontWeight.Bold,
                     fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Text("clicks ${r.clicks}", color = Color(0xFF6BE0E0),
                     fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text("enrollments ${r.enrollments}", color = Color(0xFFB8E000),
                     fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        Spacer(Modifier.height(10.dp))

        // URL row
        Text(r.inviteUrl,
             modifier = Modifier.fillMaxWidth()
                 .background(Color(0xFF0A0A12), RoundedCornerShape(4.dp))
                 .padding(8.dp),
             color = Color(0xFF6BE0E0),
             fontSize = 11.sp,
             fontFamily = FontFamily.Monospace)

        Spacer(Modifier.height(10.dp))

        // Share button — fires Intent.ACTION_SEND chooser so the user
        // picks WhatsApp / Messages / Gmail / Copy themselves. No
        // pre-baked channels in our code.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = { startShare(ctx, r.inviteUrl) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB8E000),
                    contentColor = Color(0xFF0B0B0B)
                )
            ) { Text("Share") }
            Spacer(Modifier.width(8.dp))
            // Copies straight to the clipboard without the chooser; the Toast is the only
            // confirmation the user sees.
            OutlinedButton(
                onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("UCP invite", r.inviteUrl))
                    Toast.makeText(ctx, "Invite link copied", Toast.LENGTH_SHORT).show()
                },
                border = BorderStroke(1.dp, Color(0xFF6BE0E0)),
            ) { Text("Copy link") }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Tap Share → pick WhatsApp / Messages / Gmail / anything. Or hand your phone over and let them scan the QR directly.",
            color = Color(0xFF6A6A6A),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 13.sp,
        )
    }
}

private fun fetchReferral(httpBase: String, nodeId: String): ReferralResp? = runCatching {
    // trimEnd avoids a double slash: a base of base/ and node abc give
    // base/node-ops/referrals/abc, the same as a base without the trailing slash.
    val url = "${httpBase.trimEnd('/')}/node-ops/referrals/$nodeId"
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 5000
    // Each timeout is 5 seconds; hitting one throws, and runCatching turns that into null.
    conn.readTimeout = 5000
    // disconnect runs in finally on every path, and its own runCatching keeps a failure there from
    // replacing the decoded result.
    try {
        // Reading responseCode sends the request; any status other than 200, including other 2xx
        // codes, yields null without reading the body.
        if (conn.responseCode != 200) return@runCatching null
        val body = conn.inputStream.bufferedReader().readText()
        // Decoding errors also throw inside runCatching, so malformed JSON yields null just like a
        // network failure.
        referJson.decodeFromString(ReferralResp.serializer(), body)
    } finally { runCatching { conn.disconnect() } }
}.getOrNull()

/**
 * Downloads the QR image from the absolute URL the registry returned, with the same timeouts and
 * status rule as fetchReferral; BitmapFactory returns null for bytes it cannot decode, and the
 * panel treats that like a failed download.
 */
private fun fetchBitmap(url: String): Bitmap? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 5000
    conn.readTimeout = 5000
    try {
        if (conn.responseCode != 200) return@runCatching null
        BitmapFactory.decodeStream(conn.inputStream)
    } finally { runCatching { conn.disconnect() } }
}.getOrNull()

private fun startShare(ctx: Context, inviteUrl: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Join me on UCP — Universal Compute Platform™")
        putExtra(
            Intent.EXTRA_TEXT,
            "I'm running my device as a node in the Universal Compute Platform™. Want to do the same? Tap → $inviteUrl",
        )
    }
    val chooser = Intent.createChooser(send, "Share MCP invite").apply {
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity context.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // Any exception from starting the chooser is swallowed, so a share that cannot start does
    // nothing visible.
    runCatching { ctx.startActivity(chooser) }
}
