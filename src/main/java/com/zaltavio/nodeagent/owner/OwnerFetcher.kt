package com.zaltavio.nodeagent.owner

import java.net.HttpURLConnection

/**
 * Runs [block] on this connection and always disconnects afterwards,
 * ignoring any error thrown while disconnecting.
 */
private inline fun <R> HttpURLConnection.use(block: (HttpURLConnection) -> R): R {
    try {
        return block(this)
    } finally {
        // A failed disconnect never masks the exception from block or discards its result.
        try { disconnect() } catch (_: Throwable) {}
    }
}
