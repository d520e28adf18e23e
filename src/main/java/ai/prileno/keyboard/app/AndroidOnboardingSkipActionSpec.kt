/*
 * Label and accessibility description for the onboarding skip button.
 */
package ai.prileno.keyboard.app

data class AndroidOnboardingSkipActionSpec(
    val label: String,
    val contentDescription: String
)
