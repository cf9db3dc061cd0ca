/*
 * Decodes a JSON object's persistent_tasks array into a list, empty when the key is absent.
 */
package com.zaltavio.nodeagent.owner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class PTBody(@SerialName("persistent_tasks") val tasks: List<PersistentTask> = emptyList())
