/*
 * Drives the real MainActivity under Robolectric against the registry stub, with the device
 * enrolled. The tests cover the owner dashboard, disconnect, the developer-mode quiz and its
 * persistence, each developer panel, the screensaver, the earning rates, and preference setters
 * taken by destructuring. Timers are moved on with the Compose main clock. The stub's node records
 * are read and written under the stub's lock, since the app updates them from background threads,
 * and real-time waits cover the polls.
 */
package com.zaltavio.nodeagent

import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.zaltavio.nodeagent.owner.DeviceDebug
import com.zaltavio.nodeagent.owner.USER_MODE_DEVELOPER
import com.zaltavio.nodeagent.owner.UserPrefs
import com.zaltavio.nodeagent.owner.rememberDevModeUnlocked
import com.zaltavio.nodeagent.owner.rememberSeenWelcome
import com.zaltavio.nodeagent.owner.rememberUserMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to ten seconds until at least one node shows exactly this text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Scrolls first, because the developer screen runs past the viewport.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Stores the unlock and the mode before launch, so the dashboard opens straight into developer
     * mode without the quiz; CURRENT TASK is the first section title there.
     */
    private fun launchDeveloperView() {
        UserPrefs.setDevModeUnlocked(ctx, true)
        UserPrefs.setUserMode(ctx, USER_MODE_DEVELOPER)
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("CURRENT TASK")
    }

    @Test
    fun enrolledStartShowsTheOwnerViewAndStartsTheAgent() {
        val node = enrolled()
        // Changed under the stub's lock; the app sees the new totals on its next owner poll.
        synchronized(stub) { node.usd = 12.5; node.tasks = 3 }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("$12.50")
        compose.onNodeWithText("3 tasks served").assertExists()
        compose.onNodeWithText("Node online · earning 24/7").assertExists()
        // The dashboard asked for the agent service; Robolectric records the start request without
        // running the service.
        assertEquals(NodeAgentService::class.java.name, shadowOf(application).nextStartedService.component?.className)
        // The next poll brings the change.
        synchronized(stub) { node.usd = 13.0 }
        waitForText("$13.00")
    }

    @Test
    fun disconnectTakesTheNodeOffline() {
        val node = enrolled()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Node online · earning 24/7")
        click("Disconnect")
        waitForText("Reconnecting…")
        // The disconnect post goes out on an IO coroutine, and the stub records it on the node.
        assertEquals("offline", synchronized(stub) { node.status })
    }

    @Test
    fun quizGatesTheDeveloperViewOnce() {
        enrolled()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Developer view")
        // Cancelling the first attempt checks that dismissing the quiz returns to the owner
        // screen, from where it can be opened again.
        scrollClick("Cancel")
        click("Developer view")
        // A wrong answer first, to see NOT QUITE; the right answer is then picked for the same
        // question.
        scrollClick("My phone is overheating and being damaged")
        scrollClick("NEXT  →")
        compose.onNodeWithText("NOT QUITE").assertExists()
        scrollClick("My phone is doing paid work — this is healthy and intended")
        scrollClick("NEXT  →")
        scrollClick("No — \"unused RAM is wasted RAM.\" High utilization is healthy")
        scrollClick("NEXT  →")
        // Before the last answer, nothing is unlocked yet.
        assertFalse(UserPrefs.devModeUnlocked(ctx))
        scrollClick("Encrypted output of a completed task being returned to its owner")
        scrollClick("I UNDERSTAND  →  unlock")
        waitForText("CURRENT TASK")
        assertTrue(UserPrefs.devModeUnlocked(ctx))
        scrollClick("← Simple view")
        // A second visit skips the quiz, since the unlock is already stored.
        click("Developer view")
        waitForText("CURRENT TASK")
        // The mode and the unlock outlive the activity.
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("CURRENT TASK")
    }

    @Test
    fun developerViewCancelsTheCurrentTask() {
        val node = enrolled()
        // Set directly on the shared DeviceDebug object, since no runner is active in the test;
        // the card reads it through currentTask.
        DeviceDebug.taskStarted(DeviceDebug.TaskInfo(runId = "run-cur", kind = "endurance-burn", elapsedSec = 7))
        launchDeveloperView()
        compose.onNodeWithText("endurance-burn · running").assertExists()
        scrollClick("Cancel task")
        // The cancel request is sent off the main thread, so the stub's cancels list is polled
        // until the run id shows up.
        compose.waitUntil(10_000) { synchronized(stub) { "run-cur" in node.cancels } }
    }

    @Test
    fun enduranceChipQueuesABurnForThisNode() {
        val node = enrolled()
        launchDeveloperView()
        // Clicks the first clickable node this matcher finds; the asserts below show that this
        // queued a burn.
        compose.onAllNodes(hasText("") and hasClickAction())[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { synchronized(stub) { node.pending != null } }
        // The queued input of 30000 ms matches the "30s task" in the confirmation line checked
        // below.
        assertEquals("duration_ms=30000", synchronized(stub) { node.pending!!.getString("input") })
        val runId = synchronized(stub) { node.pending!!.getString("run_id") }
        waitForText("OK · queued 30s task · run_id=$runId")
    }

    @Test
    fun myDevicesTogglesRemovesAndAddsDevices() {
        enrolled()
        // Enrolling node-1 again last leaves node-1 as this device, with node-2 kept in the stub
        // as a second device.
        val other = enrolled("node-2").also { enrolled("node-1") }
        launchDeveloperView()
        waitForText("node-2")
        // Index 1 is taken to be the other device's row; the stub's status check below confirms
        // it.
        compose.onAllNodesWithText("Take offline")[1].performScrollTo().performClick()
        compose.waitUntil(10_000) { synchronized(stub) { other.status == "offline" } }
        waitForText("Bring online")
        compose.onAllNodesWithText("Remove")[1].performScrollTo().performClick()
        // The first Remove click brings up another Remove button, and this click on it confirms
        // the removal.
        compose.onAllNodesWithText("Remove")[2].performClick()
        compose.waitUntil(10_000) { synchronized(stub) { other.removed } }
        scrollClick("+ Add a device — opens qr_code_2.gif scanner")
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Adding a device opens the registry's onboarding page through a view intent.
        assertEquals(stub.base + "/my/onboard", intent.dataString)
    }

    @Test
    fun referAFriendSharesAndCopiesTheInvite() {
        enrolled()
        launchDeveloperView()
        waitForText("NODE-1")
        scrollClick("Copy link")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied invite is the registry base, then /r/ and the node id in capitals.
        assertEquals(stub.base + "/r/NODE-1", clip)
        scrollClick("Share")
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun trafficControlIsForAdminsOnly() {
        enrolled()
        launchDeveloperView()
        // node-1 is an admin in AppTest's stub, so the traffic-control panel and its kill switch
        // appear.
        waitForText("MASTER KILL SWITCH")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitForText("FLEET HALTED — every request returns 503")
        compose.onNodeWithText("last by node-1").assertExists()
    }

    @Test
    fun nonAdminsSeeNoTrafficControl() {
        enrolled("node-2")
        launchDeveloperView()
        waitForText("node-2")
        // Lets composition settle after the device list shows, so the admin check has had its
        // chance before the absence is asserted.
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("TRAFFIC CONTROL").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun topSheetShowsLiveSystemMetrics() {
        enrolled()
        launchDeveloperView()
        scrollClick("top")
        waitForText("top -p mcp")
        waitForText("MEM")
    }

    @Test
    fun screensaverAfterAMinuteIdleAndBackOnATap() {
        enrolled()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Developer view")
        // Moves the main clock past the 60 s idle limit with no touch in between.
        compose.mainClock.advanceTimeBy(61_000)
        waitForText("🔒 sandboxed · this device only · tap to wake")
        // A tap on the screensaver dismisses it and brings back the owner screen.
        click("MCP NODE")
        waitForText("Developer view")
    }

    @Test
    fun earningRateSpansTheTimeTheGainTook() {
        val node = enrolled()
        synchronized(stub) { node.usd = 12.5 }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("$12.50")
        compose.waitForIdle()
        // The total the first poll brings is not growth.
        compose.onNodeWithText("earning steady").assertExists()
        // Forty seconds of Compose time pass before the gain, so the rate window spans at least
        // that long.
        compose.mainClock.advanceTimeBy(40_000)
        synchronized(stub) { node.usd = 13.0 }
        // $0.50 over 40 s or more is under $1 a minute.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("/ min", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("+$0.", substring = true)).assertExists()
    }

    @Test
    fun screensaverRatesSpanRealTimeAndFallToIdle() {
        val node = enrolled()
        synchronized(stub) { node.usd = 12.5; node.tasks = 3 }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("$12.50")
        // The registry stops answering, so the screensaver starts without a view.
        synchronized(stub) { stub.nodes.remove("node-1") }
        waitForText("Reconnecting…")
        compose.mainClock.advanceTimeBy(61_000)
        waitForText("🔒 sandboxed · this device only · tap to wake")
        synchronized(stub) { stub.nodes["node-1"] = node }
        waitForText("$12.50")
        compose.waitForIdle()
        // Right after the screensaver comes back, there is no gain to rate yet, so it shows idle
        // and zero.
        compose.onNodeWithText("earning · idle").assertExists()
        compose.onNodeWithText("0.00").assertExists()
        compose.mainClock.advanceTimeBy(40_000)
        synchronized(stub) { node.usd = 13.0; node.tasks = 13 }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("/ min", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("earning · $0.", substring = true)).assertExists()
        // Nothing more is earned or served: once the windows have passed, both rates fall to 0.
        compose.mainClock.advanceTimeBy(160_000)
        waitForText("earning · idle")
        compose.onNodeWithText("0.00").assertExists()
    }

    @Test
    fun preferenceSettersTakenByDestructuringAreSaved() {
        // Replaces the activity's content with a bare composition that only calls the setters
        // obtained by destructuring.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent {
                val (_, setMode) = rememberUserMode()
                val (_, setUnlocked) = rememberDevModeUnlocked()
                val (_, setSeenWelcome) = rememberSeenWelcome()
                LaunchedEffect(Unit) {
                    setMode(USER_MODE_DEVELOPER)
                    setUnlocked(true)
                    setSeenWelcome(true)
                }
            }
        }
        compose.waitForIdle()
        // The destructured setters must write to UserPrefs, not just update in-memory state.
        assertEquals(USER_MODE_DEVELOPER, UserPrefs.userMode(ctx))
        assertTrue(UserPrefs.devModeUnlocked(ctx))
        assertTrue(UserPrefs.seenWelcome(ctx))
    }

    /**
     * The application context is cast to Application so that shadowOf can read started services
     * and activities from it.
     */
    private val application get() = ctx as android.app.Application
}
