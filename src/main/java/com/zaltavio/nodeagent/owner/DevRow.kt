/*
 * Holds one decoded device entry; SerialName maps snake_case JSON keys, and defaults make absent
 * keys decode to empty strings, zero or false.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DevRow(
    @SerialName("node_id") val nodeId: String = "",
    @SerialName("public_name") val publicName: String = "",
    val status: String = "",
    val location: String = "",
    val platform: String = "",
    @SerialName("last_seen_ago_ms") val lastSeenAgoMs: Long = 0,
    @SerialName("is_this_device") val isThisDevice: Boolean = false,
)
