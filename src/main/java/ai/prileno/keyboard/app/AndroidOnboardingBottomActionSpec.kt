/*
 * Holds one onboarding bottom action: its label text and display style.
 */
package ai.prileno.keyboard.app

data class AndroidOnboardingBottomActionSpec(
    val label: String,
    val style: AndroidOnboardingBottomActionStyle,
)
