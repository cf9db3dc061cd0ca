/*
 * Holds one pending task read from snake_case JSON keys.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs run_id and kind, while an absent input becomes null and an absent num_frames
 * becomes 0.
 */
@Serializable
data class PendingTask(
    @SerialName("run_id")     val runId:     String,
    @SerialName("kind")       val kind:      String,
    @SerialName("input")      val input:     String? = null,
    @SerialName("num_frames") val numFrames: Int     = 0,
)
