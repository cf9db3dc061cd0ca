/*
 * Describes an enrollment code as JSON with snake_case keys; only host and http_base are required,
 * other fields default.
 */
package com.zaltavio.nodeagent.onboarding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollPayload(
    val host: String,
    @SerialName("http_base") val httpBase: String,
    val label: String? = null,
    @SerialName("tenant") val tenantId: String? = null,
    @SerialName("user_id") val ownerUserId: Long = 0L,
)
