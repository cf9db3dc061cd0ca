/*
 * Pairs the DevRow list with unenrolled and hint; absent keys take defaults.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.Serializable

@Serializable
internal data class FleetResp(
    val devices: List<DevRow> = emptyList(),
    val unenrolled: Boolean = false,
    val hint: String = "",
)
