package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Response body of the admin check; a missing "is_admin" field decodes as false.
@Serializable
internal data class AdminCheck(@SerialName("is_admin") val isAdmin: Boolean = false)
