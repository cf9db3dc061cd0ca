package com.zaltavio.nodeagent.owner

/** Quiz question: visualisation, prompt, answer options, index of the correct one,
 * and the explanation [wrongTooltip] shown after a wrong answer.
 */
internal data class QuizQ(
    val viz: QuizViz,
    val q: String,
    val options: List<String>,
    val correctIndex: Int,
    val wrongTooltip: String,
)
