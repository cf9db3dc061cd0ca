package com.zaltavio.nodeagent.owner

import kotlinx.serialization.Serializable

/**
 * The owner dashboard's view of this node, from `/node-ops/owner/{nodeId}`. A missing block
 * decodes as null, and the screens then fall back to zeros.
 */
@Serializable
data class OwnerView(
    val status: String = "offline",
    val earnings: OwnerEarnings? = null,
    val telemetry: OwnerTelemetry? = null,
)
