package com.zaltavio.nodeagent.owner

/**
 * Per-question visualisation payload.
 */
internal sealed class QuizViz {
    /** Labelled percentage bar. */
    data class PercentBar(val label: String, val pct: Int) : QuizViz()

    /** Labelled preformatted text value, such as a byte count. */
    data class BytesOut(val label: String, val text: String) : QuizViz()
}
