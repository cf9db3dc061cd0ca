package com.zaltavio.nodeagent.owner

import androidx.compose.runtime.MutableState

// Tap on any option resets the "Try again" panel and selects.
private class DevModeQuizOptionClick(
    private val index: Int,
    private val selectedIdxDelegate: MutableState<Int>,
    private val showWrongForDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedIdxDelegate.value = index
        // -1 hides the wrong-answer state, so a new pick clears "Try again".
        showWrongForDelegate.value = -1
    }
}
