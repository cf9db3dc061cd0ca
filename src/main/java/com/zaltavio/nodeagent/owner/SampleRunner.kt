/*
 * Runs one frame-sampling task at a time on a device node: runIfNeeded filters repeated and
 * concurrent deliveries, then moves the blocking work onto the IO dispatcher. runExtractFrames
 * downloads the task input into a cache scratch file and opens it with MediaMetadataRetriever. It
 * pulls evenly spaced frames, shrinks each one to JPEG and posts it, then posts a final done or
 * error status. Any exit from runExtractFrames, thrown errors included, ends with an ack of the
 * node's pending row. The object's own shared state is the running flag and lastRunID.
 */
package com.zaltavio.nodeagent.owner

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs sample tasks: downloads the task input, samples N JPEG frames
 * via MediaMetadataRetriever, and uploads each frame back.
 *
 * Endpoints, relative to httpBase:
 *
 *   POST /node-ops/sample/ack/<nodeId>           // clear per-node pending
 *   POST /sample/result/<runId>/frame/<idx>      // upload JPEG bytes
 *   POST /sample/result/<runId>/status           // mark done | error
 */
object SampleRunner {
    private const val TAG = ""

    // Most recent runID we've already run — guards against the same task
    // being delivered again.
    @Volatile private var lastRunID: String? = null
    /**
     * Single-run gate: compareAndSet claims it, and runIfNeeded's finally releases it.
     */
    private val running = AtomicBoolean(false)

    /**
     * Ensure the given task either runs to completion or is rejected
     * immediately when another run is in progress.
     */
    suspend fun runIfNeeded(
        ctx: Context,
        httpBase: String,
        nodeId: String,
        task: PendingTask,
    ): Boolean {
        // Dedup: if the same runID is delivered again, skip silently.
        if (lastRunID == task.runId) return true
        // A busy node rejects with false, while a duplicate delivery returns true.
        if (!running.compareAndSet(false, true)) return false
        // Recorded only after winning the flag, so a task rejected as busy can still run later
        // under the same runId.
        lastRunID = task.runId
        return try {
            // No explicit ack here — runExtractFrames clears its own row
            // via `ackPending` on every terminal path.
            withContext(Dispatchers.IO) {
                // Network, file and decoder calls all block, hence the IO dispatcher. The result
                // is runExtractFrames' success flag.
                runExtractFrames(ctx, httpBase, nodeId, task)
            }
        } finally {
            // Cleared in finally, so an exception or coroutine cancellation cannot leave the
            // runner locked for good.
            running.set(false)
        }
    }

    // ── Core flow ─────────────────────────────────────────────────────

    private fun runExtractFrames(
        ctx: Context,
        httpBase: String,
        nodeId: String,
        task: PendingTask,
    ): Boolean {
        val runId = task.runId
        // A zero or negative frame count falls back to five frames.
        val numFrames = if (task.numFrames > 0) task.numFrames else 5

        DeviceDebug.taskStarted(DeviceDebug.TaskInfo(
            runId = runId, kind = task.kind, input = task.input,
            framesExpected = numFrames, status = "running",
            startedAtMs = System.currentTimeMillis(),
        ))
        DeviceDebug.event(httpBase, nodeId, "info", "sample.start", mapOf(
            "run_id" to runId, "kind" to task.kind, "input" to (task.input ?: ""),
            "num_frames" to numFrames,
        ))

        try {
            // Deleted by the inner finally once decoding begins, or by downloadToWithType when the
            // download itself fails.
            val temp = File(ctx.cacheDir, "sample-$runId.bin")
            // 1. Download MP4 to a scratch file (MMR takes a file path)
            val t0 = System.currentTimeMillis()
            // A null input becomes an empty string, which URL rejects with MalformedURLException.
            // That lands in the outer catch, which posts an error status.
            val (bytes, contentType) = downloadToWithType(task.input ?: "", temp)
            val dlMs = System.currentTimeMillis() - t0
            DeviceDebug.taskUpdate { it.copy(bytesIn = it.bytesIn + bytes) }
            DeviceDebug.event(httpBase, nodeId, "info", "sample.download.done", mapOf(
                "run_id" to runId, "bytes" to bytes, "" to dlMs,
                "content_type" to (contentType ?: "?"), "url" to (task.input ?: ""),
            ))

            // Sniff the first few bytes of the temp file for diagnostics.
            val magicHex = sniffFirstBytes(temp, 16)
            DeviceDebug.event(httpBase, nodeId, "info", "sample.file.sniff", mapOf(
                "run_id" to runId, "head_hex" to magicHex,
            ))

            // 2. Open via MediaMetadataRetriever
            val mmr = MediaMetadataRetriever()
            try {
                try {
                    // Input that is not a readable media container fails here. The early return
                    // still passes through the finally blocks below, so mmr is released, the temp
                    // file is deleted and the pending row is acked.
                    mmr.setDataSource(temp.absolutePath)
                } catch (t: Throwable) {
                    val msg = "setDataSource failed: ${t.javaClass.simpleName}: ${t.message}"
                    postStatus(httpBase, runId, "error", msg)
                    DeviceDebug.taskFinished("error", msg)
                    DeviceDebug.event(httpBase, nodeId, "error", "sample.setdatasource.fail", mapOf(
                        "run_id" to runId, "err" to msg, "head_hex" to magicHex,
                    ))
                    return false
                }
                // A missing or non-numeric duration becomes 0 and is rejected below, because the
                // frame spacing needs a positive duration.
                val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                val mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                DeviceDebug.event(httpBase, nodeId, "info", "sample.metadata", mapOf(
                    "run_id" to runId, "duration_ms" to durMs, "mime" to (mime ?: "?"),
                    "width" to (width ?: "?"), "height" to (height ?: "?"),
                ))
                if (durMs <= 0) {
                    val reason = "could not read duration (mime=${mime ?: "?"}, head_hex=$magicHex). " +
                                 "Is this an actual video file? Common cause: a .pptx, .pdf or document " +
                                 "renamed with .mp4 extension."
                    postStatus(httpBase, runId, "error", reason)
                    DeviceDebug.taskFinished("error", reason)
                    DeviceDebug.event(httpBase, nodeId, "error", "sample.metadata.fail", mapOf(
                        "run_id" to runId, "reason" to reason,
                    ))
                    return false
                }

                // 3. Sample frames — simple uniform spacing across duration
                var uploaded = 0
                var extracted = 0
                for (i in 0 until numFrames) {
                    // Spreads samples from the start to the end inclusive. With numFrames=5 and
                    // durMs=10000, tFrac is 0, 0.25, 0.5, 0.75, 1, giving tUs 0, 2500000, 5000000,
                    // 7500000, 10000000. With a single frame the sample is taken at the start,
                    // which also avoids dividing by zero.
                    val tFrac = if (numFrames == 1) 0.0 else i.toDouble() / (numFrames - 1)
                    val tUs = (durMs * 1000.0 * tFrac).toLong()
                    val eT0 = System.currentTimeMillis()
                    // OPTION_CLOSEST_SYNC returns the sync frame nearest tUs, so with sparse key
                    // frames neighbouring samples can show the same picture. A null bitmap counts
                    // as neither extracted nor uploaded.
                    val bmp = mmr.getFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    val extractMs = System.currentTimeMillis() - eT0
                    if (bmp == null) {
                        DeviceDebug.event(httpBase, nodeId, "warn", "sample.frame.empty", mapOf(
                            "run_id" to runId, "idx" to i, "" to tUs,
                        ))
                        continue
                    }
                    extracted += 1

                    // 4. JPEG compress (quality 80, longest side capped at 640)
                    val scaled = scaleToMaxSide(bmp, 640)
                    val buf = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, buf)
                    val jpeg = buf.toByteArray()
                    // The JPEG bytes have already been copied out, so the bitmaps are freed before
                    // the upload. scaled is recycled separately only when scaleToMaxSide created a
                    // new bitmap.
                    bmp.recycle()
                    if (scaled !== bmp) scaled.recycle()
                    DeviceDebug.event(httpBase, nodeId, "info", "sample.frame.extracted", mapOf(
                        "run_id" to runId, "idx" to i, "extract_ms" to extractMs,
                        "jpeg_bytes" to jpeg.size, "" to (tUs / 1000),
                    ))

                    // 5. Upload this frame
                    val uT0 = System.currentTimeMillis()
                    val ok = uploadFrame(httpBase, runId, i, jpeg)
                    val upMs = System.currentTimeMillis() - uT0
                    // uploaded counts only accepted frames, but bytesOut below grows by every
                    // JPEG's size, including frames whose upload failed.
                    if (ok) uploaded += 1
                    DeviceDebug.taskUpdate {
                        it.copy(framesUploaded = uploaded, bytesOut = it.bytesOut + jpeg.size)
                    }
                    DeviceDebug.event(httpBase, nodeId, if (ok) "info" else "warn", "sample.frame.uploaded", mapOf(
                        "run_id" to runId, "idx" to i, "upload_ms" to upMs,
                        "" to ok,
                    ))
                }

                // Surface 0/N extraction as an error too — otherwise the
                // portal would see "done" with no frames.
                if (uploaded == 0) {
                    // Zero covers both cases: nothing decoded, or every upload failed. One or more
                    // uploaded frames counts as done, even when fewer than numFrames.
                    val reason = "decoder returned no usable frames " +
                                 "(extracted=$extracted, uploaded=$uploaded, " +
                                 "duration_ms=$durMs, mime=${mime ?: "?"}). " +
                                 "Likely cause: corrupt video, unsupported codec, or a non-video file."
                    postStatus(httpBase, runId, "error", reason)
                    DeviceDebug.taskFinished("error", reason)
                    DeviceDebug.event(httpBase, nodeId, "error", "sample.zero_frames", mapOf(
                        "run_id" to runId, "reason" to reason,
                    ))
                    return false
                }

                // A done status carries an empty error message.
                postStatus(httpBase, runId, "done", "")
                DeviceDebug.taskFinished("done")
                DeviceDebug.event(httpBase, nodeId, "info", "sample.done", mapOf(
                    "run_id" to runId, "frames_uploaded" to uploaded,
                    "frames_extracted" to extracted, "expected" to numFrames,
                ))
                return true
            } finally {
                // Each cleanup step has its own try, so a failure in one cannot skip the other or
                // replace the value being returned.
                try { mmr.release() } catch (_: Throwable) {}
                try { temp.delete() } catch (_: Throwable) {}
            }
        } catch (t: Throwable) {
            // Catches download failures, including HTTP error responses, because
            // HttpURLConnection's inputStream throws for them. It also catches unexpected errors
            // in decoding or compression. The class name and message become the posted error text.
            Log.w(TAG, "sample.error ${t.javaClass.simpleName}:${t.message}")
            postStatus(httpBase, runId, "error", "${t.javaClass.simpleName}: ${t.message}")
            DeviceDebug.taskFinished("error", "${t.javaClass.simpleName}: ${t.message}")
            DeviceDebug.event(httpBase, nodeId, "error", "sample.error", mapOf(
                "run_id" to runId, "err" to "${t.javaClass.simpleName}: ${t.message}",
            ))
            return false
        } finally {
            // Clear our per-node pending row on every terminal path.
            ackPending(httpBase, nodeId, runId)
        }
    }

    // ── HTTP helpers ──────────────────────────────────────────────────

    private fun downloadTo(urlStr: String, dest: File): Long =
        downloadToWithType(urlStr, dest).first

    /**
     * Download a file and capture the HTTP `Content-Type`.
     * Returns (bytes, contentType).
     */
    private fun downloadToWithType(urlStr: String, dest: File): Pair<Long, String?> {
        // openConnection does not connect yet. Reading contentType below opens the connection and
        // fetches the headers.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 30000
        }
        try {
            val contentType = conn.contentType
            FileOutputStream(dest).use { out ->
                conn.inputStream.use { inp ->
                    inp.copyTo(out)
                }
            }
            // Reports the size on disk. FileOutputStream truncates dest first, so this equals the
            // number of bytes copied.
            return Pair(dest.length(), contentType)
        } catch (t: Throwable) {
            // A download cut short leaves no partial scratch file behind.
            dest.delete()
            // Rethrown after cleanup, so the caller's catch posts the error status.
            throw t
        } finally {
            // Disconnect runs on success and on failure, and its own errors are swallowed.
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Read up to the first `n` bytes of a file and format them for the
     * diagnostics events. Returns an empty string when nothing could be read.
     */
    private fun sniffFirstBytes(f: File, n: Int): String = try {
        // One read call may return fewer than n bytes. Only what that single call returns is
        // formatted.
        val buf = ByteArray(n)
        var off = 0
        f.inputStream().use { inp ->
            val read = inp.read(buf)
            if (read > 0) off = read
        }
        // An empty file makes read return -1, so off stays 0 and the result is empty. Any I/O
        // error also yields the empty result through the catch.
        if (off == 0) ""
        else buf.copyOf(off).joinToString(" ") { "".format(it.toInt() and 0xff) }
    } catch (_: Throwable) { "" }

    private fun uploadFrame(
        httpBase: String, runId: String, idx: Int, jpeg: ByteArray
    ): Boolean {
        val url = "${httpBase.trimEnd('/')}/sample/result/$runId/frame/$idx"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "image/jpeg")
        }
        return try {
            conn.outputStream.use { it.write(jpeg) }
            // Reading responseCode sends the request and waits for the reply. Only a 2xx reply
            // counts as success.
            val code = conn.responseCode
            code in 200..299
        } catch (_: Throwable) {
            // Timeouts and I/O errors give false instead of throwing, so the frame loop moves on
            // to the next frame.
            false
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun postStatus(
        httpBase: String, runId: String, status: String, errMsg: String
    ) {
        val url = "${httpBase.trimEnd('/')}/sample/result/$runId/status"
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        } catch (_: Throwable) {
            // A failure to build the connection returns silently. postStatus never throws, which
            // matters because error paths and catch blocks call it.
            return
        }
        try {
            // Body shape: {"status": ..., "error_msg": ...}.
            val body = JSONObject().put("status", status).put("error_msg", errMsg).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The value is discarded. Reading it forces the request to be sent.
            conn.responseCode
        } catch (_: Throwable) {
            // Best effort; failures are ignored.
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Called from a finally block. Because every error is swallowed, the ack can never replace
     * runExtractFrames' return value or its exception.
     */
    private fun ackPending(httpBase: String, nodeId: String, runId: String) {
        val url = "${httpBase.trimEnd('/')}/node-ops/sample/ack/$nodeId"
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                // Declares a zero-length body for the POST.
                setRequestProperty("Content-Length", "0")
            }
            try {
                // Send the empty POST body.
                conn.outputStream.close()
                conn.responseCode
                Log.i(TAG, "sample.ack runId=$runId")
            } finally {
                runCatching { conn.disconnect() }
            }
        } catch (_: Throwable) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * Shrinks so the longer side equals maxSide, keeping the aspect ratio. For example, 1280x720
     * with maxSide 640 gives scale 0.5, so the result is 640x360.
     */
    private fun scaleToMaxSide(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longSide = max(w, h)
        // Returns src itself, not a copy, when no scaling is needed. That is why the caller checks
        // identity before recycling.
        if (longSide <= maxSide) return src
        val scale = maxSide.toDouble() / longSide.toDouble()
        // The floor of 1 guards very thin images: 6400x5 scaled by 0.1 would give a height of 0.
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }
}
