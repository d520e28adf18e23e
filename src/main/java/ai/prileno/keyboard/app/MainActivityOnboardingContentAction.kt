/*
 * Runs the onboarding content action for a fixed phase. The template picker phase skips the
 * picker, and every other phase completes onboarding.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityOnboardingContentAction(
    private val phase: AndroidOnboardingPhase,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (phase == AndroidOnboardingPhase.TemplatePicker) {
            activity.skipOnboardingTemplatePicker()
        } else {
            activity.completeOnboarding()
        }
    }
}
