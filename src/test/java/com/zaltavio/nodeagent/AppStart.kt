package com.zaltavio.nodeagent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaltavio.nodeagent.onboarding.OnboardingState
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import registry.RegistryStub

/**
 * The start (not a test; surefire runs it only when asked): the registry stand-in on 127.0.0.1 and the
 * real app booted under Robolectric against it, through the registry setting. It shows the Welcome
 * screen, goes online as a first-time owner does, and the host starts the node service the activity
 * asks for. Each screen is written to target/start/NAME.png with its texts printed.
 *   mvn -B test -Dtest=AppStart [-Dregistry.port=8700]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = RegistryStub.start(System.getProperty("registry.port", "8700").toInt(), setOf("node-1"))
        val app = ApplicationProvider.getApplicationContext<McpApp>()
        OnboardingState.prefs(app).edit().putString(OnboardingState.KEY_REGISTRY_BASE, stub.base).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show(scenario, "welcome")

        compose.onNodeWithText("Go online").performClick()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Accept & Continue").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("tasks served", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The host's part: run the foreground service that MainActivity started.
        val started = org.robolectric.Shadows.shadowOf(app).nextStartedService
        Robolectric.buildService(NodeAgentService::class.java, started).create().startCommand(0, 1)
        show(scenario, "dashboard")
        stub.stop()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val dir = File("target/start").apply { mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("== $name (target/start/$name.png)\n" + texts.joinToString("\n"))
    }
}
