package com.zaltavio.nodeagent.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberOnboardingState(
    operatorPubKey: ByteArray,
    onStepChange: (OnboardingStep) -> Unit,
): OnboardingState {
    val ctx = LocalContext.current
    // No remember keys, so later ctx, key or callback values are ignored.
    return remember { OnboardingState(ctx, operatorPubKey, onStepChange) }
}
