/*
 * Models owner earnings and task counts read from JSON, mapping its snake_case keys to the
 * properties below.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode as zero or "none" instead
 * of failing.
 */
@Serializable
data class OwnerEarnings(
    @SerialName("lifetime_usd") val lifetimeUSD: Double = 0.0,
    @SerialName("estimated_monthly_usd") val estimatedMonthlyUSD: Double = 0.0,
    @SerialName("monthly_rate_source") val monthlyRateSource: String = "none",
    @SerialName("tasks_lifetime") val tasksLifetime: Long = 0,
    @SerialName("tasks_in_flight") val tasksInFlight: Long = 0,
    @SerialName("owner_share_percent") val ownerSharePercent: Int = 0,
    @SerialName("cost_per_million_usd") val costPerMillionUSD: Double = 0.0,
)
