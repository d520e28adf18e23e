/*
 * Runs a help-reply utility button press: plays keyboard-tap haptic feedback on the button, then
 * dispatches on the action id to delete a character or clear the input in the given host.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyUtilityAction
import ai.prileno.keyboard.app.typing.FeatureHostContext

import android.view.HapticFeedbackConstants
import android.widget.TextView

internal class HelpReplyUtilityButtonAction(
    private val view: TextView,
    private val action: HelpReplyUtilityAction,
    private val controller: HelpReplyOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(hostContext: FeatureHostContext) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Any other id gets only the haptic feedback.
        when (action.id) {
            "delete" -> controller.deleteHelpReplyHostCharacter(hostContext)
            "clear" -> controller.clearHelpReplyHostInput(hostContext)
        }
    }
}
