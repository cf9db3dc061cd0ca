/*
 * Models the onboarding flow's screens as a closed set: four plain states, plus states carrying an
 * endpoint and expiry, a node id, or a failure cause.
 */
package com.zaltavio.nodeagent.onboarding

/**
 * Which screen the onboarding flow is showing right now.
 */
sealed interface OnboardingStep {
    data object Welcome : OnboardingStep
    data object Scanning : OnboardingStep
    data object ConsentRequired : OnboardingStep
    data object Enrolling : OnboardingStep
    data class CredentialVerified(val endpoint: String, val expiresAt: String) : OnboardingStep
    data class Enrolled(val nodeId: String) : OnboardingStep
    data class Failed(val cause: String) : OnboardingStep
}
