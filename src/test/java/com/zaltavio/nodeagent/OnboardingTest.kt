/*
 * Drives MainActivity's onboarding screens through a Compose test rule, and OnboardingState
 * directly, against the registry stub. Enrollment starts from the welcome button, a deep link or a
 * scanned QR frame. Each path must pass the consent toggle before the stub hands out node-1. The
 * node id and HTTP base are then saved in OnboardingState's preferences. The failure paths check
 * that a bad code or an unreachable registry lands on a failed step with nothing saved, and that
 * Retry goes back to welcome.
 */
package com.zaltavio.nodeagent

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zaltavio.nodeagent.onboarding.OnboardingState
import com.zaltavio.nodeagent.onboarding.OnboardingStep
import com.zaltavio.nodeagent.onboarding.decodeQrFrame
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to ten seconds for any node showing exactly this text; waitUntil throws when the
     * time runs out.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun savedNodeId() = OnboardingState.prefs(ctx).getString(OnboardingState.KEY_NODE_ID, null)

    private fun payloadJson(httpBase: String) = """{"host":"127.0.0.1","http_base":"$httpBase","label":"lab"}"""

    @Test
    fun selfEnrollGoesThroughConsentToTheDashboard() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Go online").performClick()
        // The whole disclosure can be read: it scrolls inside its card.
        compose.onNodeWithText("VOLUNTARY PARTICIPATION", substring = true).assert(hasScrollAction())
        // Accept stays disabled until the consent toggle is switched on by the next click.
        compose.onNodeWithText("Accept & Continue").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Accept & Continue").assertIsEnabled().performClick()
        waitForText("node_id: node-1")
        assertEquals("node-1", savedNodeId())
        // Self-enrollment saves the stub's base, which has no trailing slash, as the HTTP base.
        assertEquals(stub.base, OnboardingState.prefs(ctx).getString(OnboardingState.KEY_HTTP_BASE, null))
        compose.onNodeWithText("Continue").performClick()
        waitForText("Developer view")
    }

    @Test
    fun declineReturnsToWelcomeWithoutEnrolling() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Go online").performClick()
        compose.onNodeWithText("Decline").performClick()
        compose.onNodeWithText("Go online").assertExists()
        // Declining sends no enroll request, so the stub holds no nodes.
        assertEquals(0, stub.nodes.size)
    }

    @Test
    fun deepLinkEnrollsWithTheLinksHttpBase() {
        // The setting points elsewhere: the link's http_base is the one enrolled with.
        OnboardingState.prefs(ctx).edit().putString(OnboardingState.KEY_REGISTRY_BASE, "http://127.0.0.1:9").commit()
        // The payload is the enrollment JSON (host, http_base, label), URL-encoded into the
        // payload query parameter.
        val link = "ucp://enroll?payload=" + URLEncoder.encode(payloadJson(stub.base), "UTF-8")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link), ctx, MainActivity::class.java))
        waitForText("Accept & Continue")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Accept & Continue").performClick()
        waitForText("node_id: node-1")
    }

    @Test
    fun badCodeOrUnreachableRegistryFailsAndRetryReturnsToWelcome() {
        // "nope" is not an enrollment payload, so the flow goes straight to the failed step.
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("ucp://enroll?payload=nope"), ctx, MainActivity::class.java))
        waitForText("Enrollment failed")
        compose.onNodeWithText("Retry").performClick()
        // A scanned code that is an opaque URI (here Wi-Fi) is not an enrollment code either.
        val steps = mutableListOf<OnboardingStep>()
        // The listener records every step. The Wi-Fi code yields exactly one step, Failed, with no
        // verification step before it.
        OnboardingState(ctx, ByteArray(0)) { steps += it }.handleQR("WIFI:S:home;T:WPA;P:secret;;".toByteArray())
        assertEquals(listOf(OnboardingStep.Failed("Not an enrollment code")), steps)
        // A registry that refuses the connection fails the enroll step too.
        OnboardingState.prefs(ctx).edit().putString(OnboardingState.KEY_REGISTRY_BASE, "http://127.0.0.1:9").commit()
        compose.onNodeWithText("Go online").performClick()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Accept & Continue").performClick()
        waitForText("Enrollment failed")
        // A failed enroll leaves no node id saved.
        assertNull(savedNodeId())
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText("Go online").assertExists()
    }

    @Test
    fun scannedQrFrameEnrollsWithTheCodesHttpBase() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Scan QR code").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Go online").assertExists()

        // A camera preview frame (NV21) showing the enrollment code, through the scanner's decoder.
        val w = 320
        val h = 240
        // The http_base carries a trailing slash so the checks below can show it is kept as given.
        val matrix = QRCodeWriter().encode(payloadJson(stub.base + "/"), BarcodeFormat.QR_CODE, w, h)
        // An NV21 frame holds w*h luma bytes followed by w*h/2 chroma bytes: 320*240 = 76,800 +
        // 38,400 = 115,200 bytes. The chroma is left at a neutral 128.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        // Dark modules of the QR matrix become luma 0 and light ones 255, giving a plain grayscale
        // image of the code.
        for (y in 0 until h) for (x in 0 until w) frame[y * w + x] = if (matrix[x, y]) 0 else 255.toByte()
        val steps = mutableListOf<OnboardingStep>()
        val state = OnboardingState(ctx, ByteArray(0)) { steps += it }
        state.handleQR(decodeQrFrame(frame, w, h)!!)
        // The verified step carries the code's http_base unchanged, trailing slash included, with
        // an empty second value.
        assertEquals(OnboardingStep.CredentialVerified(stub.base + "/", ""), steps.last())
        state.handleConsentAccepted()
        eventually { steps.last() is OnboardingStep.Enrolled }
        // After consent, the steps that follow the first are exactly Enrolling, then
        // Enrolled("node-1").
        assertEquals(listOf(OnboardingStep.Enrolling, OnboardingStep.Enrolled("node-1")), steps.drop(1))
        assertEquals(stub.base + "/", OnboardingState.prefs(ctx).getString(OnboardingState.KEY_HTTP_BASE, null))
        // A blank frame holds no code, so decoding gives null.
        assertNull(decodeQrFrame(ByteArray(w * h * 3 / 2), w, h))
    }
}
