/*
 * Picks the quiz submit button's text from shared quiz state and draws it as one bold, unwrapped
 * line. A non-negative showWrongFor marks a wrong last answer, so it wins over question position.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.DevModeQuizButtonLabel(
    totalQ: Int,
    showWrongFor: MutableState<Int>,
    qIdx: MutableState<Int>,
) {
    val label =
        if (showWrongFor.value >= 0) {
            "Try again"
        } else {
            // With totalQ 3, qIdx 2 gives 3 >= 3, so the last question shows the unlock text.
            if (qIdx.value + 1 >= totalQ) {
                "Submit · unlock developer view"
            } else {
                "Submit · next question"
            }
        }
    Text(
        label,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        softWrap = false,
        maxLines = 1,
    )
}
