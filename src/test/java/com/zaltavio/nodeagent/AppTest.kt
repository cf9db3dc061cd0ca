package com.zaltavio.nodeagent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zaltavio.nodeagent.onboarding.OnboardingState
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLooper
import registry.RegistryStub

/** Starts the registry stand-in on 127.0.0.1 for each test and points the app's settings at it. */
abstract class AppTest {
    lateinit var stub: RegistryStub
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startRegistry() {
        stub = RegistryStub.start(0, admins = setOf("node-1"))
        OnboardingState.prefs(ctx).edit().putString(OnboardingState.KEY_REGISTRY_BASE, stub.base).commit()
    }

    @After
    fun stopRegistry() = stub.stop()

    /** This device as already enrolled, the way a finished onboarding leaves it. */
    fun enrolled(nodeId: String = "node-1"): RegistryStub.Node {
        val node = RegistryStub.Node(nodeId, "test device")
        synchronized(stub) { stub.nodes[nodeId] = node }
        OnboardingState.prefs(ctx).edit().putString(OnboardingState.KEY_NODE_ID, nodeId)
            .putString(OnboardingState.KEY_HTTP_BASE, stub.base).commit()
        return node
    }

    /** Waits for [check] on a real-time clock, for work done on the app's background threads. */
    fun eventually(timeoutMs: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}
