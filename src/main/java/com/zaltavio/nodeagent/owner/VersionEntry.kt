/*
 * Describes one release entry read from JSON by kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, an empty string or false.
 */
@Serializable
data class VersionEntry(
    val code: Int = 0,
    val name: String = "",
    @SerialName("git_sha") val gitSha: String = "",
    @SerialName("git_commit_url") val gitCommitUrl: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("released_ms") val releasedMs: Long = 0L,
    val current: Boolean = false,
)
