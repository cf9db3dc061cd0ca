/*
 * Exercises the local model HTTP server on a free port against temp model files of chosen sizes. A
 * request with no body reports the load status, and a JSON POST sends a prompt. The tests walk the
 * status from lazy to ready on the first good prompt, or to error when loading fails. They also
 * check that a file below the size floor, or one that is missing, is refused at start.
 */
package com.zaltavio.nodeagent

import com.zaltavio.nodeagent.llm.GemmaServer
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GemmaServerTest : AppTest() {
    /**
     * Creates a temp model file of exactly size bytes; its content has no meaning, only its length
     * and readability are tested.
     */
    private fun model(size: Long) =
        File.createTempFile("gemma", ".task").apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    private fun call(server: GemmaServer, body: String?): Pair<Int, JSONObject> {
        val conn = URL("http://127.0.0.1:${server.listeningPort}/").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        // Responses of 400 and up carry their body on errorStream; reading inputStream for them
        // would throw instead.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return code to JSONObject(stream.bufferedReader().readText())
    }

    @Test
    fun answersPromptsAfterALazyLoadAndRefusesBlankOnes() {
        val file = model(1_000_000)
        // Port 0 lets the server pick any free port; listeningPort reads back the one chosen.
        val server = GemmaServer(ctx, file.path, port = 0)
        assertTrue(server.startSafe())
        try {
            assertEquals("lazy", call(server, null).second.getString("status"))
            // A whitespace-only prompt is refused with 400 and, as the next status check shows,
            // does not start the lazy load.
            val (blank, err) = call(server, """{"prompt":"  "}""")
            assertEquals(400, blank)
            assertEquals("prompt required", err.getString("error"))
            assertEquals("lazy", call(server, null).second.getString("status"))
            val (ok, reply) = call(server, """{"prompt":"two words","context":"ctx"}""")
            assertEquals(200, ok)
            // The model's answer is the file's name in brackets, then the context and the prompt
            // words joined by single spaces. prompt_chars counts the prompt only: "two words" is 9
            // characters.
            assertEquals("[${file.name}] ctx two words", reply.getString("response"))
            assertEquals(9, reply.getInt("prompt_chars"))
            assertEquals("ready", call(server, null).second.getString("status"))
        } finally {
            server.stopSafe()
        }
    }

    @Test
    fun aMissingOrTooSmallModelIsNotServed() {
        // 999,999 bytes is refused while 1,000,000 is served in the other tests, so the size floor
        // lies between the two.
        assertFalse(GemmaServer(ctx, model(999_999).path, port = 0).startSafe())
        assertFalse(GemmaServer(ctx, "/no/such/model.task", port = 0).startSafe())
    }

    @Test
    fun aModelThatFailsToLoadAnswers503AndStaysFailed() {
        val file = model(1_000_000)
        val server = GemmaServer(ctx, file.path, port = 0)
        assertTrue(server.startSafe())
        try {
            // Deleting the file after a successful start makes the lazy load fail on the first
            // prompt instead of at start.
            file.delete()
            val (code, err) = call(server, """{"prompt":"hi"}""")
            assertEquals(503, code)
            assertTrue(err.getString("error").startsWith("model load failed: FileNotFoundException"))
            // Putting back a file of the same name does not help: a failed load is not retried,
            // later prompts still get 503, and the status stays error.
            model(1_000_000).renameTo(file)
            assertEquals(503, call(server, """{"prompt":"hi"}""").first)
            assertEquals("error", call(server, null).second.getString("status"))
        } finally {
            server.stopSafe()
        }
    }
}
