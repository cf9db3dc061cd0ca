package com.zaltavio.nodeagent.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zaltavio.nodeagent.owner.use
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

@Composable
fun rememberOnboardingState(
    operatorPubKey: ByteArray,
    onStepChange: (OnboardingStep) -> Unit,
): OnboardingState {
    val ctx = LocalContext.current
    // No remember keys, so later ctx, key or callback values are ignored.
    return remember { OnboardingState(ctx, operatorPubKey, onStepChange) }
}

private val payloadJson = Json { ignoreUnknownKeys = true }

/**
 * Drives enrollment: a scanned or linked [EnrollPayload], or self-enroll against the configured
 * registry, then consent, then `POST /node-ops/enroll`. The node id and httpBase it returns are
 * saved in [prefs], which tell the rest of the app that this device is enrolled.
 */
class OnboardingState(
    private val ctx: Context,
    private val operatorPubKey: ByteArray,
    private val onStepChange: (OnboardingStep) -> Unit,
) {
    private var payload: EnrollPayload? = null
    private val scope = MainScope()

    /** QR text is the payload's JSON; a deep link carries that JSON in its `payload` parameter. */
    fun handleQR(bytes: ByteArray) {
        val text = String(bytes, Charsets.UTF_8).trim()
        val p = runCatching {
            // An opaque URI (WIFI:, mailto:, tel:) has no query: getQueryParameter throws, so it fails here too.
            val json = if (text.startsWith("{")) text else Uri.parse(text).getQueryParameter("payload") ?: text
            payloadJson.decodeFromString(EnrollPayload.serializer(), json)
        }.getOrNull()
        if (p == null) {
            onStepChange(OnboardingStep.Failed("Not an enrollment code"))
            return
        }
        payload = p
        onStepChange(OnboardingStep.CredentialVerified(endpoint = p.httpBase, expiresAt = ""))
    }

    fun handleSelfEnroll() {
        val base = registryBase(ctx)
        payload = EnrollPayload(host = Uri.parse(base).host ?: "", httpBase = base)
        onStepChange(OnboardingStep.ConsentRequired)
    }

    fun handleConsentAccepted() {
        val p = payload ?: return onStepChange(OnboardingStep.Failed("No enrollment code"))
        onStepChange(OnboardingStep.Enrolling)
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { enroll(p) } }
            result.onSuccess { nodeId ->
                prefs(ctx).edit().putString(KEY_NODE_ID, nodeId).putString(KEY_HTTP_BASE, p.httpBase).apply()
                onStepChange(OnboardingStep.Enrolled(nodeId))
            }.onFailure { onStepChange(OnboardingStep.Failed("${it.javaClass.simpleName}: ${it.message}")) }
        }
    }

    private fun enroll(p: EnrollPayload): String {
        val body = JSONObject(payloadJson.encodeToString(EnrollPayload.serializer(), p))
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        (URL(p.httpBase.trimEnd('/') + "/node-ops/enroll").openConnection() as HttpURLConnection).use { conn ->
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("enroll returned HTTP $code")
            return JSONObject(conn.inputStream.bufferedReader().readText()).getString("node_id")
        }
    }

    companion object {
        private const val PREFS_NAME = "node"
        const val KEY_NODE_ID = "node_id"
        const val KEY_HTTP_BASE = "http_base"
        /** The registry that "Go online" enrolls with; a setting, so a run can point it elsewhere. */
        const val KEY_REGISTRY_BASE = "registry_base"
        const val DEFAULT_REGISTRY_BASE = "https://registry.ucp.example"

        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun registryBase(ctx: Context): String =
            prefs(ctx).getString(KEY_REGISTRY_BASE, null) ?: DEFAULT_REGISTRY_BASE
    }
}
