/*
 * Drives onboarding from a step the caller owns: this composable keeps no step of its own, and
 * every move between screens goes back through onStepChange. A remembered OnboardingState, built
 * from the operator public key and the same callback, handles QR payloads, self-enrollment and
 * consent acceptance. A launch deep link, when given, is turned into UTF-8 bytes and sent down the
 * same handleQR path as a camera scan. The private screens below hold no state and only forward
 * button taps, and the flow ends when Continue on the Enrolled screen hands the node id to
 * onComplete.
 */
package com.zaltavio.nodeagent.onboarding

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Onboarding navigation composable.
 * Binds an [OnboardingStep] to the right screen and hosts a
 * [OnboardingState] instance for the duration.
 */
@Composable
fun OnboardingFlow(
    step: OnboardingStep,
    onStepChange: (OnboardingStep) -> Unit,
    onComplete: (String /* nodeId */) -> Unit,
    operatorPubKey: ByteArray,
    /**
     * Optional deep link that launched the activity. When non-null
     * and the screen first appears, we feed it straight into
     * OnboardingState.handleQR exactly as if the camera had decoded it.
     *
     * Null when there is no deep link; the normal Welcome screen
     * appears.
     */
    deepLink: Uri? = null,
) {
    // The state object and the screens both receive onStepChange, so either of them can move the
    // flow, and both do it through the caller.
    val state = rememberOnboardingState(operatorPubKey, onStepChange)

    // The remembered consumed flag makes sure the deep link is fed
    // into handleQR only once for this composition.
    var consumedDeepLink by remember { mutableStateOf(false) }
    // The effect is keyed on deepLink, so a new Uri restarts it. Once the flag is true, a later
    // link is ignored, and only the first non-null link ever reaches handleQR.
    LaunchedEffect(deepLink) {
        // A null link returns without setting the flag, so a link that arrives later while this
        // composition is alive is still consumed.
        if (consumedDeepLink || deepLink == null) return@LaunchedEffect
        // The flag is set before handleQR is called, so if the effect restarts during that call it
        // cannot feed the same link a second time.
        consumedDeepLink = true
        // The whole Uri string, scheme and query included, becomes the payload, so handleQR sees
        // the same bytes a QR code encoding that text would give.
        val urlString = deepLink.toString()
        // handleQR takes raw QR-encoded bytes; pass the URL string as UTF-8.
        state.handleQR(urlString.toByteArray(Charsets.UTF_8))
    }

    // Each step maps to one screen, and any step that falls to else shows nothing.
    when (step) {
        is OnboardingStep.Welcome -> WelcomeScreen(
            onGoOnline = { state.handleSelfEnroll() },
            onScanQR   = { onStepChange(OnboardingStep.Scanning) },
        )

        is OnboardingStep.Scanning -> QrScannerScreen(
            { qrBytes -> state.handleQR(qrBytes) },
            { onStepChange(OnboardingStep.Welcome) },
        )

        is OnboardingStep.CredentialVerified -> {
            // brief transient - auto-advance to consent
            LaunchedEffect(Unit) {
                // This runs once when CredentialVerified enters composition, and nothing is drawn
                // in the meantime. The consent screen appears only after the caller applies the
                // new step.
                onStepChange(OnboardingStep.ConsentRequired)
            }
        }

        is OnboardingStep.ConsentRequired -> ConsentScreen(
            { state.handleConsentAccepted() },
            { onStepChange(OnboardingStep.Welcome) },
        )

        is OnboardingStep.Enrolling -> EnrollingScreen()

        is OnboardingStep.Enrolled -> EnrolledScreen(
            nodeId    = step.nodeId,
            onContinue = { onComplete(step.nodeId) },
        )

        is OnboardingStep.Failed -> FailedScreen(
            cause   = step.cause,
            onRetry = { onStepChange(OnboardingStep.Welcome) },
        )

        else -> {}
    }
}

// ── Screens ──────────────────────────────────────────────────────────────────

@Composable
private fun WelcomeScreen(onGoOnline: () -> Unit, onScanQR: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // This is a centred column with 24dp padding, and the Enrolling, Enrolled and Failed
        // screens repeat the same layout.
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "UCP",
                style = MaterialTheme.typography.displayLarge,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Universal Compute Platform\u2122",
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(32.dp))
            Text(
                "Your device joins the UCP Router \u2014 an operator-blind compute fabric. You keep control: instant disconnect, low-battery auto-drain, plaintext never leaves the phone.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(48.dp))
            // This starts self-enrollment through the state object, with no QR step before it.
            Button(onClick = onGoOnline, modifier = Modifier.fillMaxWidth()) {
                Text("Go online")
            }
            Spacer(Modifier.height(12.dp))
            // This only switches the step to Scanning and does no enrollment work itself.
            TextButton(onClick = onScanQR, modifier = Modifier.fillMaxWidth()) {
                Text("Scan QR code")
            }
        }
    }
}

@Composable
private fun EnrollingScreen() {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The screen shows only a spinner and no buttons, so the user cannot leave this step
            // from here, and the step must change from outside this screen.
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun EnrolledScreen(nodeId: String, onContinue: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Enrolled",
                style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            // This is the same nodeId that Continue later passes to onComplete.
            Text("node_id: $nodeId",
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(48.dp))
            Button(onClick = onContinue) {
                Text("Continue")
            }
        }
    }
}

@Composable
private fun FailedScreen(cause: String, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Enrollment failed",
                style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            // The text comes straight from OnboardingStep.Failed and is shown unchanged.
            Text(cause,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(32.dp))
            // Retry only returns to Welcome. It does not repeat the failed attempt, so the user
            // chooses self-enroll or QR again.
            Button(onClick = onRetry) {
                Text("Retry")
            }
        }
    }
}
