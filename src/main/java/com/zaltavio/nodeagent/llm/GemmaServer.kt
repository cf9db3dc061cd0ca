/*
 * Runs an HTTP server on the loopback address that answers GET with a status report and POST with
 * text generated by a MediaPipe LLM engine. startSafe checks the model file and binds the socket;
 * serve parses each POST body, calls ensureLoaded to get or build the engine, then
 * generateResponse; stopSafe stops the socket and closes the engine. The volatile fields llm,
 * loadErr and loadingMs are written inside the synchronized ensureLoaded and read without the lock
 * by the GET handler.
 */
package com.zaltavio.nodeagent.llm

import android.content.Context
import android.util.Log
import com.zaltavio.nodeagent.McpApp
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONObject

/**
 * Local LLM endpoint bound to 127.0.0.1.
 *
 * Loads a MediaPipe `.task` model from `modelPath` and exposes:
 *   POST / { prompt, context? } → { response, ms, backend, prompt_chars, context_chars }
 *   GET  /  → { status, model, load_ms, err }
 *
 * Model loading is LAZY — the first POST triggers `LlmInference.createFromOptions`.
 * Subsequent requests reuse the engine. Blank prompts return 400 immediately
 * (no model touch).
 *
 * If the model file is missing or too small, [startSafe] does not start the
 * server and returns false.
 */
class GemmaServer(
    private val ctx: Context,
    private val modelPath: String,
    port: Int = DEFAULT_PORT,
) : NanoHTTPD("127.0.0.1", port) {

    /** Loaded inference engine; null until the first successful load. */
    @Volatile private var llm: LlmInference? = null
    /**
     * Once set, this is never cleared, so every later ensureLoaded returns null without retrying
     * and each POST gets 503 for the life of this instance.
     */
    @Volatile private var loadErr: String? = null
    /**
     * Stays 0 until a load succeeds; GET reports it as load_ms.
     */
    @Volatile private var loadingMs: Long = 0

    fun startSafe(): Boolean {
        // Files under 1,000,000 bytes are rejected; for example, a 500-byte file at modelPath
        // means the socket is never bound.
        if (!File(modelPath).exists() || File(modelPath).length() < 1_000_000) {
            Log.w(TAG, "gemma.start_skip path=$modelPath exists=${File(modelPath).exists()} size=${File(modelPath).length()}")
            return false
        }
        return try {
            // The second argument is NanoHTTPD's daemon flag, so the server threads are started as
            // non-daemon threads.
            start(SOCKET_READ_TIMEOUT, false)
            Log.i(TAG, "gemma.bound port=$listeningPort model=$modelPath size=${File(modelPath).length()}")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "gemma.bind_fail", t)
            false
        }
    }

    fun stopSafe() {
        // Each step is wrapped separately so a failure stopping the socket still lets the engine
        // be closed.
        runCatching { stop() }
        runCatching { llm?.close() }
        llm = null
    }

    /** Lazy-load: only call from POST handler. Idempotent; a load failure is remembered. */
    @Synchronized
    private fun ensureLoaded(): LlmInference? {
        if (llm != null) return llm
        if (loadErr != null) return null
        val t0 = System.currentTimeMillis()
        return try {
            Log.i(TAG, "gemma.loading path=$modelPath")
            val opts = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(modelPath)
                .setMaxTokens(MAX_TOKENS)
                .setMaxTopK(40)
                .build()
            llm = LlmInference.createFromOptions(ctx, opts)
            loadingMs = System.currentTimeMillis() - t0
            Log.i(TAG, "gemma.loaded ms=$loadingMs")
            llm
        } catch (t: Throwable) {
            // Stored as "SimpleName: message", which the 503 reply and the GET err field echo
            // back.
            loadErr = "${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, "gemma.load_fail", t)
            null
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.GET) {
            return jsonOK(
                mapOf(
                    "status" to (if (llm != null) "ready" else if (loadErr != null) "error" else "lazy"),
                    "model" to "gemma3-1b-int4",
                    "load_ms" to loadingMs,
                    "err" to (loadErr ?: ""),
                ),
            )
        }
        if (session.method != Method.POST) {
            return jsonError(Response.Status.METHOD_NOT_ALLOWED, "POST or GET only")
        }
        // NanoHTTPD's parseBody places a non-form request body in this map under the "postData"
        // key.
        val map = LinkedHashMap<String, String>()
        try {
            session.parseBody(map)
        } catch (t: Throwable) {
            return jsonError(Response.Status.BAD_REQUEST, "parse body: ${t.message}")
        }
        val raw = map["postData"] ?: ""
        // Unparseable JSON becomes an empty object, so a malformed body ends in the "prompt
        // required" 400 rather than a parse error.
        val req = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            JSONObject()
        }

        val prompt = req.optString("prompt", "")
        val context = req.optString("context", "")
        if (prompt.isBlank()) {
            return jsonError(Response.Status.BAD_REQUEST, "prompt required")
        }

        // ensureLoaded is synchronized, so concurrent first POSTs trigger a single load and the
        // others wait, then receive the same engine.
        val engine = ensureLoaded()
            ?: return jsonError(Response.Status.SERVICE_UNAVAILABLE,
                "model load failed: ${loadErr ?: "unknown"}")
        val t0 = System.currentTimeMillis()
        // For example, context "Doc" and prompt "Sum?" produce "Doc\n\nSum?"; a blank context
        // sends the prompt alone.
        val composed = if (context.isBlank()) prompt else "$context\n\n$prompt"
        val text = try {
            engine.generateResponse(composed)
        } catch (t: Throwable) {
            Log.e(TAG, "gemma.generate_fail", t)
            return jsonError(Response.Status.INTERNAL_ERROR, "generate failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        // The timing starts after ensureLoaded returns, so ms covers generation only, never model
        // loading.
        val ms = System.currentTimeMillis() - t0
        return jsonOK(
            mapOf(
                "response" to text,
                "ms" to ms,
                "backend" to "gemma3-1b-int4",
                "prompt_chars" to prompt.length,
                "context_chars" to context.length,
            ),
        )
    }

    /**
     * Only successful replies carry Cache-Control: no-store; jsonError responses omit it.
     */
    private fun jsonOK(payload: Map<String, Any?>): Response {
        val body = JSONObject(payload).toString()
        return newFixedLengthResponse(Response.Status.OK, "application/json", body).apply {
            addHeader("Cache-Control", "no-store")
        }
    }

    private fun jsonError(status: Response.Status, msg: String): Response {
        val body = JSONObject(mapOf("error" to msg)).toString()
        return newFixedLengthResponse(status, "application/json", body)
    }

    companion object {
        const val DEFAULT_PORT = 8089
        const val DEFAULT_MODEL_PATH = "/data/local/tmp/llm/gemma.task"
        const val MAX_TOKENS = 512
        private const val TAG = McpApp.TAG

        @Volatile var localUrl: String = ""
    }
}
