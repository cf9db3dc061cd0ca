/*
 * Checks DeviceDebug's event posting and its current-task tracking against the registry stub. The
 * first test sends two events and waits until the stub has both. It then reads them back in
 * arrival order under the stub's lock. The second test drives one task through start, two updates
 * and finish, and reads the shared current-task value after each step.
 */
package com.zaltavio.nodeagent

import com.zaltavio.nodeagent.owner.DeviceDebug
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDebugTest : AppTest() {
    @Test
    fun eventsArePostedToTheRegistryInOrder() {
        enrolled()
        DeviceDebug.event(stub.base, "node-1", "info", "first", mapOf("run_id" to "r1", "n" to 3))
        DeviceDebug.event(stub.base, "node-1", "warn", "second", emptyMap())
        // The stub's event list is read under its monitor, the same lock its synchronized serve
        // holds while appending, so the size check does not race the server thread.
        eventually { synchronized(stub) { stub.events.size == 2 } }
        val (first, second) = synchronized(stub) { stub.events.toList() }
        assertEquals("first", first.getString("msg"))
        assertEquals("info", first.getString("level"))
        assertEquals(3, first.getJSONObject("fields").getInt("n"))
        assertEquals("node-1", first.getString("node_id"))
        assertEquals("second", second.getString("msg"))
        assertEquals(true, second.has("ts_ms"))
        // Best effort: a registry that can't be reached costs the caller nothing.
        DeviceDebug.event("http://127.0.0.1:9", "node-1", "info", "lost", emptyMap())
        // The event is kept in the local recent rows as well, so the failed post still leaves
        // "lost" as the newest row.
        assertEquals("lost", DeviceDebug.recentRows().last().msg)
    }

    @Test
    fun currentTaskFollowsStartUpdateAndFinish() {
        DeviceDebug.taskStarted(DeviceDebug.TaskInfo(runId = "r2", kind = "sample", framesExpected = 4))
        // Each update maps the current TaskInfo to a copy. Starting from the defaults, which the
        // assertions expect to be zero, two updates give framesUploaded 0+1+1 = 2 and bytesOut
        // 0+10+10 = 20.
        DeviceDebug.taskUpdate { it.copy(framesUploaded = it.framesUploaded + 1, bytesOut = it.bytesOut + 10) }
        DeviceDebug.taskUpdate { it.copy(framesUploaded = it.framesUploaded + 1, bytesOut = it.bytesOut + 10) }
        assertEquals(2, DeviceDebug.currentTask.value?.framesUploaded)
        assertEquals(20L, DeviceDebug.currentTask.value?.bytesOut)
        DeviceDebug.taskFinished("error", "boom")
        // Finishing sets the status but keeps the rest of the task, such as runId. The message
        // ends up in the fields of the newest recent row.
        assertEquals("error", DeviceDebug.currentTask.value?.status)
        assertEquals("r2", DeviceDebug.currentTask.value?.runId)
        assertEquals("boom", DeviceDebug.recentRows().last().fields)
    }
}
