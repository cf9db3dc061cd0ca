package com.zaltavio.nodeagent.owner

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

private val ownerJson = Json { ignoreUnknownKeys = true }

/** Polls the owner view for the dashboard and the screensaver. */
object OwnerFetcher {
    /** GET `/node-ops/owner/{nodeId}`; null on any failure. */
    fun fetch(httpBase: String, nodeId: String): OwnerView? = runCatching {
        (URL(httpBase.trimEnd('/') + "/node-ops/owner/$nodeId").openConnection() as HttpURLConnection).use { conn ->
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            if (conn.responseCode != 200) return@runCatching null
            ownerJson.decodeFromString(OwnerView.serializer(), conn.inputStream.bufferedReader().readText())
        }
    }.getOrNull()
}

/**
 * Runs [block] on this connection and always disconnects afterwards,
 * ignoring any error thrown while disconnecting.
 */
internal inline fun <R> HttpURLConnection.use(block: (HttpURLConnection) -> R): R {
    try {
        return block(this)
    } finally {
        // A failed disconnect never masks the exception from block or discards its result.
        try { disconnect() } catch (_: Throwable) {}
    }
}
