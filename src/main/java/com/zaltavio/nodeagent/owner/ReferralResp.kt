/*
 * Models a serializable referral record with invite links, usage counters, an unenrollment flag
 * and a hint.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, yielding empty strings,
 * zero counts or false.
 */
@Serializable
internal data class ReferralResp(
    val code: String = "",
    @SerialName("invite_url") val inviteUrl: String = "",
    @SerialName("qr_url") val qrUrl: String = "",
    val clicks: Long = 0,
    val enrollments: Long = 0,
    val unenrolled: Boolean = false,
    val hint: String = ""
)
