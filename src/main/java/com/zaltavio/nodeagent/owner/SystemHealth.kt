package com.zaltavio.nodeagent.owner

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * CPU, RAM and disk snapshot for the device and this process, sampled on the
 * phone itself.
 */
object SystemHealth {

    data class Snapshot(
        val tsMs: Long,
        // Total CPU across the whole device. Derived from /proc/stat. Reported 0–100.
        // 0 when no value could be computed; see cpuTotalAvailable.
        val cpuTotalPct: Int,
        val cpuTotalAvailable: Boolean,
        // This process only, averaged across all cores. Reported 0–100.
        val cpuProcessPct: Int,
        // This process, in point-units of one core — does NOT clamp at 100;
        // capped at 100 × cores.
        val cpuProcessOneCorePct: Int,
        val cpuCores: Int,
        val ramTotal: Long,
        val ramFree: Long,
        val ramProcess: Long,
        val diskTotal: Long,
        val diskFree: Long,
        val diskProcess: Long,
    )

    /**
     * These hold the previous sample. Every call to sample() overwrites them, so each delta spans
     * the time since the last call from any caller.
     */
    private var lastTotalCpu = 0L
    private var lastIdleCpu = 0L
    private var lastProcCpu = 0L
    private var lastSampleUptimeMs = 0L
    // /proc/stat may be SELinux-blocked, so its availability is decided on the
    // first sample and latched for all later polls.
    private var procStatAvailable: Boolean? = null

    fun sample(ctx: Context): Snapshot {
        val now = System.currentTimeMillis()
        // Intervals use elapsedRealtime, which keeps counting during sleep, so wall-clock changes
        // cannot skew them.
        val nowUptime = SystemClock.elapsedRealtime()

        var cpuTotalPct = -1
        val (totalCpu, idleCpu) = readProcStatTotals()
        if (procStatAvailable == null) {
            procStatAvailable = totalCpu > 0
            if (procStatAvailable == false)
                Log.i("MCP", "system_health: /proc/stat unreadable (SELinux-blocked); system-CPU column will render as — and process-CPU is the live signal.")
        }
        // The first sample has no previous totals, so the system CPU stays -1 and is reported as
        // 0. Requiring totalCpu to exceed lastTotalCpu keeps totalDelta above zero for the
        // division.
        if (procStatAvailable == true && lastTotalCpu > 0 && totalCpu > lastTotalCpu) {
            val totalDelta = totalCpu - lastTotalCpu
            val idleDelta = (idleCpu - lastIdleCpu).coerceAtLeast(0)
            val busyDelta = (totalDelta - idleDelta).coerceAtLeast(0)
            // For example, a totalDelta of 400 with an idleDelta of 300 gives a busyDelta of 100,
            // which reports 25.
            cpuTotalPct = (100 * busyDelta / totalDelta).toInt().coerceIn(0, 100)
        }
        lastTotalCpu = totalCpu
        lastIdleCpu = idleCpu

        val procCpu = readSelfStatJiffies()
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        var procOneCore = 0
        var procAvg = 0
        // The first call, or a failed read that leaves lastProcCpu at 0, reports 0 for both
        // process values.
        if (lastProcCpu > 0 && nowUptime > lastSampleUptimeMs) {
            val procDeltaJiffies = (procCpu - lastProcCpu).coerceAtLeast(0)
            // Assumes HZ=100 (1 jiffy = 10ms).
            val procCpuMs = procDeltaJiffies * 1000 / CLK_TCK
            val wallMs = (nowUptime - lastSampleUptimeMs).coerceAtLeast(1)
            // For example, 50 jiffies over 1000 ms is 500 ms of CPU, which reports 50. With 4
            // cores this value can reach 400.
            procOneCore = (100 * procCpuMs / wallMs).toInt().coerceIn(0, 100 * cores)
            // Integer division truncates, so a one-core value of 150 on 4 cores reports 37.
            procAvg = (procOneCore / cores).coerceIn(0, 100)
        }
        lastProcCpu = procCpu
        lastSampleUptimeMs = nowUptime

        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi)
        val ramTotal = mi.totalMem
        val ramFree = mi.availMem
        // This is the native heap in use plus the Java heap in use.
        val ramProc = Debug.getNativeHeapAllocatedSize() + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())

        val dataDir: File = Environment.getDataDirectory()
        val st = StatFs(dataDir.absolutePath)
        val diskTotal = st.blockSizeLong * st.blockCountLong
        val diskFree = st.blockSizeLong * st.availableBlocksLong
        val diskProc = sumDir(ctx.filesDir) + sumDir(ctx.cacheDir)

        return Snapshot(
            tsMs = now,
            cpuTotalPct = if (cpuTotalPct >= 0) cpuTotalPct else 0,
            cpuTotalAvailable = procStatAvailable == true,
            cpuProcessPct = procAvg,
            cpuProcessOneCorePct = procOneCore,
            cpuCores = cores,
            ramTotal = ramTotal, ramFree = ramFree, ramProcess = ramProc,
            diskTotal = diskTotal, diskFree = diskFree, diskProcess = diskProc,
        )
    }

    // Returns (totalJiffies, idleJiffies) from the first line of /proc/stat,
    // or (0, 0) when it can't be read or parsed.
    private fun readProcStatTotals(): Pair<Long, Long> = runCatching {
        val line = BufferedReader(InputStreamReader(FileInputStream(File("/proc/stat")), Charsets.UTF_8), 8192).use { it.readLine() }
        if (line == null) return@runCatching 0L to 0L
        // Format: "cpu  user nice system idle iowait irq softirq steal guest guest_nice"
        val parts = line.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
        if (parts.isEmpty()) return@runCatching 0L to 0L
        val total = parts.sum()
        val idle = parts.getOrNull(3) ?: 0L   // index 3 = idle
        total to idle
    }.getOrElse { 0L to 0L }

    // Returns utime+stime (jiffies) of this process, or 0 when it can't be read.
    private fun readSelfStatJiffies(): Long = runCatching {
        val line = BufferedReader(InputStreamReader(FileInputStream(File("/proc/self/stat")), Charsets.UTF_8), 8192).use { it.readLine() }
        if (line == null) return@runCatching 0L
        // Field 14 (utime) and 15 (stime) of /proc/<pid>/stat, 1-indexed.
        // The 2nd field is "(name)" which may contain spaces or parens, so
        // we find the last ')' and skip past it.
        val rparen = line.lastIndexOf(')')
        if (rparen < 0) return@runCatching 0L
        // The offset of 2 skips the ')' and the space after it, so tail[0] is the state field.
        val tail = line.substring(rparen + 2).split(' ')
        // After the rparen, fields are: state ppid pgrp ... — utime is field 14 overall, which is
        // tail[11]; stime is tail[12].
        val utime = tail.getOrNull(11)?.toLongOrNull() ?: 0L
        val stime = tail.getOrNull(12)?.toLongOrNull() ?: 0L
        utime + stime
    }.getOrElse { 0L }

    private const val CLK_TCK = 100L  // jiffies per second (HZ=100)

    private fun sumDir(d: File?): Long {
        if (d == null || !d.exists()) return 0L
        var total = 0L
        // Only regular files add to the total. Directories contribute nothing.
        d.walkBottomUp().forEach { f -> if (f.isFile) total += f.length() }
        return total
    }

    fun pid(): Int = android.os.Process.myPid()
}
