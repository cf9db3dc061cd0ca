package com.zaltavio.nodeagent.owner

// One row of the debug log.
data class DebugRow(
    val tsMs: Long,
    val level: String,
    val msg: String,
    val fields: String,
)
