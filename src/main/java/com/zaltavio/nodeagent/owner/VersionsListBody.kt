package com.zaltavio.nodeagent.owner

import kotlinx.serialization.Serializable

/** {"versions":[{code,name,git_sha,git_commit_url,apk_url,released_ms,current},...]} */
@Serializable
private data class VersionsListBody(
    val versions: List<VersionEntry> = emptyList(),
)
