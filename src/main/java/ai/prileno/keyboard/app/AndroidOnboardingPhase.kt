/*
 * Onboarding steps in display order, as chosen by AndroidOnboardingPlan.phase.
 */
package ai.prileno.keyboard.app

enum class AndroidOnboardingPhase {
    TemplatePicker,
    KeyboardSettings,
    KeyboardProbe,
    FirstReplyExperience
}
