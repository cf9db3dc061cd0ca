/*
 * Holds a geo-block traffic control state plus its lifetime blocked count.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to a default TCState and zero.
 */
@Serializable
data class TCResp(
    val state: TCState = TCState(),
    @SerialName("lifetime_blocked") val lifetimeBlocked: Long = 0,
)
