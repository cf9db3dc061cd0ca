/*
 * Holds one serializable recommendation and maps its monthly USD impact to the JSON key
 * impact_usd_per_month.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, an absent impact becomes 0.0 and an absent severity becomes optional.
 */
@Serializable
data class Recommendation(
    val id: String,
    val title: String,
    val description: String,
    val action: String,
    @SerialName("impact_usd_per_month") val impactUSDPerMonth: Double = 0.0,
    val severity: String = "optional",
)
