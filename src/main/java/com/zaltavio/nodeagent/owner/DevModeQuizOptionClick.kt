package com.zaltavio.nodeagent.owner

import androidx.compose.runtime.MutableState

// Tap on any option resets the "Try again" panel and selects.
private class DevModeQuizOptionClick(
    private val index: Int,
    private val selectedIdx: MutableState<Int>,
    private val showWrongFor: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedIdx.value = index
        // -1 hides the wrong-answer state, so a new pick clears "Try again".
        showWrongFor.value = -1
    }
}
