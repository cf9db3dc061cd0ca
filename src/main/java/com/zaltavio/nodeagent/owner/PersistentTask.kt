/*
 * Describes one task record as a serializable value with snake_case keys for its multiword fields.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill absent keys with empty or zero values.
 */
@Serializable
data class PersistentTask(
    val slug: String = "",
    val name: String = "",
    @SerialName("source_url") val sourceUrl: String = "",
    @SerialName("test_url") val testUrl: String = "",
    val pool: List<String> = emptyList(),
    val hits: Long = 0,
    @SerialName("last_read_ms") val lastReadMs: Long = 0,
    @SerialName("last_served_by") val lastServedBy: String = "",
)
