/*
 * Boots the app's single activity into a Compose tree that picks between two screens from saved
 * preferences. While no node id is stored, it runs the onboarding flow. Once the flow reports an
 * id, it starts the node's foreground service and shows the dashboard. The dashboard polls the
 * owner endpoint on a fixed interval and watches the shared current task from DeviceDebug. It
 * switches between the screensaver, the developer-mode quiz, the developer view and the simple
 * owner screen, and touches anywhere reset an idle countdown that raises the screensaver in simple
 * mode.
 */
package com.zaltavio.nodeagent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.zaltavio.nodeagent.onboarding.OnboardingFlow
import com.zaltavio.nodeagent.onboarding.OnboardingState
import com.zaltavio.nodeagent.onboarding.OnboardingStep
import com.zaltavio.nodeagent.owner.DevModeQuiz
import com.zaltavio.nodeagent.owner.DeveloperView
import com.zaltavio.nodeagent.owner.DeviceDebug
import com.zaltavio.nodeagent.owner.MyNodeScreen
import com.zaltavio.nodeagent.owner.OwnerFetcher
import com.zaltavio.nodeagent.owner.OwnerView
import com.zaltavio.nodeagent.owner.ScreensaverScreen
import com.zaltavio.nodeagent.owner.USER_MODE_DEVELOPER
import com.zaltavio.nodeagent.owner.USER_MODE_SIMPLE
import com.zaltavio.nodeagent.owner.postNoBody
import com.zaltavio.nodeagent.owner.rememberDevModeUnlocked
import com.zaltavio.nodeagent.owner.rememberUserMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** No operator key is provisioned in this build; OnboardingState keeps what it is given. */
private val OPERATOR_PUB_KEY = ByteArray(0)

/**
 * Pause between owner fetches; the loop in Dashboard waits this long after every attempt, whether
 * it succeeded or not.
 */
private const val OWNER_POLL_MS = 2_500L
/**
 * Time without a touch, counted only in simple mode, before the screensaver replaces the
 * dashboard.
 */
private const val SCREENSAVER_IDLE_MS = 60_000L

/** Onboarding until this device is enrolled, then the owner dashboard. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured once, before composition, and passed down to onboarding; null here means the
        // activity was launched without a link.
        val deepLink = intent?.data
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) { AppRoot(deepLink) }
        }
    }
}

@Composable
private fun AppRoot(deepLink: Uri?) {
    val ctx = LocalContext.current
    val prefs = OnboardingState.prefs(ctx)
    // Seeded from preferences so an enrolled device skips onboarding. The onboarding callback sets
    // it, which recomposes AppRoot into the dashboard branch without restarting the activity.
    var nodeId by remember { mutableStateOf(prefs.getString(OnboardingState.KEY_NODE_ID, null)) }
    val enrolledId = nodeId
    if (enrolledId == null) {
        // Remembered only while the node id is null; after enrollment this branch leaves
        // composition and the step is dropped.
        var step by remember { mutableStateOf<OnboardingStep>(OnboardingStep.Welcome) }
        OnboardingFlow(step, { step = it }, { nodeId = it }, OPERATOR_PUB_KEY, deepLink)
        return
    }
    // Keyed on the id, so the service is started once per enrolled id rather than on every
    // recomposition.
    LaunchedEffect(enrolledId) {
        ctx.startForegroundService(Intent(ctx, NodeAgentService::class.java))
    }
    // A missing HTTP base becomes an empty string, which Dashboard passes unchanged to every fetch
    // and post.
    Dashboard(enrolledId, prefs.getString(OnboardingState.KEY_HTTP_BASE, "") ?: "")
}

@Composable
private fun Dashboard(nodeId: String, httpBase: String) {
    val scope = rememberCoroutineScope()
    var view by remember { mutableStateOf<OwnerView?>(null) }
    var lastUpdateMs by remember { mutableLongStateOf(0L) }
    // Runs for as long as Dashboard stays composed with this id. Leaving composition or a new id
    // cancels the loop at its next suspension. Each fetch runs on IO, and its result is written
    // back on the composition's dispatcher.
    LaunchedEffect(nodeId) {
        while (true) {
            val fetched = withContext(Dispatchers.IO) { OwnerFetcher.fetch(httpBase, nodeId) }
            // A failed fetch sets view to null so the screens show their fallback, while
            // lastUpdateMs keeps the time of the last good fetch.
            view = fetched
            if (fetched != null) lastUpdateMs = System.currentTimeMillis()
            delay(OWNER_POLL_MS)
        }
    }
    val task by DeviceDebug.currentTask.collectAsState()
    var mode by rememberUserMode()
    var unlocked by rememberDevModeUnlocked()
    var quiz by remember { mutableStateOf(false) }
    var idle by remember { mutableStateOf(false) }
    var touches by remember { mutableIntStateOf(0) }
    // True for the screen the owner normally sees: not developer mode and no quiz open. The
    // screensaver countdown runs only in this case.
    val simple = mode != USER_MODE_DEVELOPER && !quiz
    // Each touch restarts the countdown to the screensaver.
    LaunchedEffect(touches, simple) {
        // Leaving simple mode changes a key, so the pending delay is cancelled. This effect never
        // clears idle; only the screensaver's dismiss does.
        if (simple) {
            delay(SCREENSAVER_IDLE_MS)
            idle = true
        }
    }

    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees each event before any child, so a touch is counted
                    // even when a button handles it. Nothing is consumed here, so the children
                    // still receive the event.
                    awaitPointerEvent(PointerEventPass.Initial)
                    touches++
                }
            }
        },
    ) {
        // Branch order sets priority: the screensaver beats the quiz, the quiz beats developer
        // mode, and the owner screen is the fallback. For example, with idle true and mode
        // developer, only the screensaver shows.
        when {
            idle -> ScreensaverScreen(nodeId, view, task, lastUpdateMs, onDismiss = { idle = false })
            // Passing stores the unlock, closes the quiz and opens developer mode; DashboardTest
            // checks that both the mode and the unlock survive a relaunch.
            quiz -> DevModeQuiz(
                onPass = {
                    unlocked = true
                    quiz = false
                    mode = USER_MODE_DEVELOPER
                },
                onDismiss = { quiz = false },
            )
            mode == USER_MODE_DEVELOPER -> DeveloperView(nodeId, httpBase, task, onBack = { mode = USER_MODE_SIMPLE })
            else -> MyNodeScreen(
                nodeId,
                view,
                task,
                onSwitchToDeveloper = { if (unlocked) mode = USER_MODE_DEVELOPER else quiz = true },
                onDisconnect = {
                    scope.launch(Dispatchers.IO) { postNoBody(httpBase, "/node-ops/disconnect/$nodeId") }
                },
            )
        }
    }
}
