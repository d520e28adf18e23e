/*
 * Tells callers whether to open help-reply, seed source text, and clear the launch flag.
 */
package ai.prileno.keyboard.app

data class AndroidOnboardingHelpReplyLaunchDecision(
    val shouldOpenHelpReply: Boolean,
    val shouldSeedSource: Boolean,
    val shouldClearLaunchFlag: Boolean
)
