package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Geo-block traffic control state.
 *
 * Defaults to kill-switch on, with no countries / regions / cities listed.
 */
@Serializable
data class TCState(
    @SerialName("global_kill_switch")   val killSwitch: Boolean    = true,
    @SerialName("blocked_countries")    val blockedCountries: List<String> = emptyList(),
    @SerialName("blocked_regions")      val blockedRegions: List<String>   = emptyList(),
    @SerialName("blocked_cities")       val blockedCities: List<String>    = emptyList(),
    @SerialName("updated_ms")           val updatedMs: Long        = 0,
    @SerialName("updated_by")           val updatedBy: String      = "",
)
