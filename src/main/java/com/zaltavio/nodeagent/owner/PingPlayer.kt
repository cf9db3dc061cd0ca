package com.zaltavio.nodeagent.owner

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loud ring-stream loop for FIND PHONE.
 *
 * Plays the default ringtone on the ring stream at max volume together with a
 * vibration pattern for [PLAYBACK_MS], then restores the prior volume. An ack
 * is POSTed to `/node-ops/<node_id>/ack` once ringing has started.
 */
internal object PingPlayer {

    private const val PLAYBACK_MS = 5000L
    @Volatile private var ringing = false

    /**
     * Kick once per detected ping signal. No-ops if a ring is already in
     * progress.
     */
    suspend fun ringOnce(ctx: Context, httpBase: String, nodeId: String) {
        if (ringing) {
            Log.i("MCP", "ping.ring.skip already_ringing node=$nodeId")
            return
        }
        ringing = true
        try {
            // Raise the ring stream to max for the duration.
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Read before raising so the later restore returns the ring stream to the user's
            // level.
            val priorRing = am.getStreamVolume(AudioManager.STREAM_RING)
            val maxRing = am.getStreamMaxVolume(AudioManager.STREAM_RING)
            // If the volume change is refused, ringing still goes ahead at the current volume.
            try { am.setStreamVolume(AudioManager.STREAM_RING, maxRing, 0) } catch (_: SecurityException) {}

            val uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            var tone: Ringtone? = null
            try {
                tone = RingtoneManager.getRingtone(ctx, uri)
                tone?.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            } catch (t: Throwable) {
                Log.w("MCP", "ping.ringtone.err ${t.javaClass.simpleName}:${t.message}")
                tone = null
            }
            // Looping keeps a short ringtone sounding for the whole PLAYBACK_MS. Any failure is
            // ignored, so a tone that ends early simply plays once.
            try { tone?.isLooping = true } catch (_: Throwable) {}

            // Default vibrator (through VibratorManager on API 31+).
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            try {
                // 0 delay, then five 400 ms buzzes with 120 ms gaps and a final 800 ms buzz.
                val pattern = longArrayOf(0, 400, 120, 400, 120, 400, 120, 400, 120, 400, 120, 800)
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(pattern, -1),
                )
            } catch (t: Throwable) {
                Log.w("MCP", "ping.vibrate.err ${t.javaClass.simpleName}:${t.message}")
            }
            try {
                tone?.play()
            } catch (t: Throwable) {
                Log.w("MCP", "ping.play.err ${t.javaClass.simpleName}:${t.message}")
            }

            Log.i("MCP", "ping.ring.start node=$nodeId")
            DeviceDebug.event(httpBase, nodeId, "info", "ping.ring.start", mapOf("playback_ms" to PLAYBACK_MS))
            // Sent only after playback has been attempted. It does not affect ringing because
            // postAck logs its failures instead of throwing them.
            try {
                postAck(httpBase, nodeId)

                delay(PLAYBACK_MS)
            } finally {
                // In finally, so a cancelled ring still stops and restores the volume.
                try { tone?.stop() } catch (_: Throwable) {}
                try { vibrator?.cancel() } catch (_: Throwable) {}
                // Restore the ring stream to its prior level.
                try { am.setStreamVolume(AudioManager.STREAM_RING, priorRing, 0) } catch (_: Throwable) {}
            }

            Log.i("MCP", "ping.ring.end node=$nodeId")
            DeviceDebug.event(httpBase, nodeId, "info", "ping.ring.end", emptyMap())
        } finally {
            // Cleared in finally so a throw or cancellation cannot leave the flag set and make
            // every later ping skip.
            ringing = false
        }
    }

    /** POSTs an empty ack to `/node-ops/<nodeId>/ack`; failures are only logged. */
    private suspend fun postAck(httpBase: String, nodeId: String) = withContext(Dispatchers.IO) {
        // Trimming avoids a double slash when the base ends in '/'.
        val url = "${httpBase.trimEnd('/')}/node-ops/$nodeId/ack"
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Length", "0")
            }
            try {
                // Closing the empty body stream sends the POST. Reading responseCode then waits
                // for the reply, up to the 5000 ms timeouts.
                conn.outputStream.close()
                val code = conn.responseCode
                Log.i("MCP", "ping.ack http=$code node=$nodeId")
            } finally {
                try { conn.disconnect() } catch (_: Throwable) {}
            }
        } catch (t: Throwable) {
            Log.w("MCP", "ping.ack.err ${t.javaClass.simpleName}:${t.message}")
        }
    }
}
