/*
 * Holds one snapshot of device state as a kotlinx.serialization record, mapped to snake_case JSON
 * keys by each SerialName.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key gives 0, false, null or
 * "unknown" instead of failing.
 */
@Serializable
data class OwnerTelemetry(
    @SerialName("battery_pct") val batteryPct: Int = 0,
    @SerialName("battery_status") val batteryStatus: String? = null,
    @SerialName("is_charging") val isCharging: Boolean = false,
    @SerialName("network_type") val networkType: String? = null,
    @SerialName("cpu_model") val cpuModel: String? = null,
    @SerialName("cpu_cores") val cpuCores: Int = 0,
    @SerialName("mem_total_gb") val memTotalGB: Double = 0.0,
    @SerialName("fitness_score") val fitnessScore: Double = 0.0,
    @SerialName("fitness_tier") val fitnessTier: String = "unknown",
    @SerialName("uptime_secs") val uptimeSecs: Long = 0,
    @SerialName("bytes_processed") val bytesProcessed: Long = 0,
    @SerialName("last_task_ms") val lastTaskMs: Long = 0
)
