/*
 * Handles image selection updates: any selected image resets the text source and clears the
 * onboarding flag and attempt id, and the mounted help reply is rerendered either way, even for an
 * empty list.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionState

internal class HelpReplyImageSourceGateHandler(
    private val controller: HelpReplyOverlayController,
) : (HelpReplyImageSelectionState) -> Unit {
    override fun invoke(state: HelpReplyImageSelectionState) {
        if (state.images.isNotEmpty()) {
            controller.setHelpReplyTextSourceState(HelpReplyTextSourceState())
            controller.helpReplySourceIsOnboarding = false
            controller.onboardingHelpReplyAttemptId = null
        }
        controller.renderMountedHelpReply()
    }
}
