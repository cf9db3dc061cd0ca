package com.zaltavio.nodeagent

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun enrolledStartShowsEarningsFromTheOwnerView() {
        val node = enrolled()
        synchronized(stub) { node.usd = 12.5; node.tasks = 3 }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$12.50").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3 tasks served").assertExists()
        compose.onNodeWithText("Node online · earning 24/7").assertExists()
    }
}
