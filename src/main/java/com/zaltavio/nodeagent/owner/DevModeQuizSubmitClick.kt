/*
 * Checks the selected option on submit: a correct answer moves to the next question or, on the
 * last one, stores the unlock and calls onPass; a wrong one stores its index in showWrongFor.
 */
package com.zaltavio.nodeagent.owner

import android.content.Context
import androidx.compose.runtime.MutableState

// Submit button logic: correct → advance / unlock; wrong → expose inline feedback.
private class DevModeQuizSubmitClick(
    private val current: QuizQ,
    private val totalQ: Int,
    private val ctx: Context,
    private val onPass: () -> Unit,
    private val selectedIdx: MutableState<Int>,
    private val qIdx: MutableState<Int>,
    private val showWrongFor: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // -1 means nothing is selected, so the tap does nothing.
        if (selectedIdx.value < 0) return
        if (selectedIdx.value == current.correctIndex) {
            if (qIdx.value + 1 >= totalQ) {
                UserPrefs.setDevModeUnlocked(ctx, true)
                onPass()
            } else {
                qIdx.value = qIdx.value + 1
                // Resetting selection and the wrong marker gives the next question a blank start.
                selectedIdx.value = -1
                showWrongFor.value = -1
            }
        } else {
            // Wrong → keep selection, expose hint inline.
            showWrongFor.value = selectedIdx.value
        }
    }
}
