/*
 * Plays the standard keyboard-tap haptic on whatever view it is given.
 */
package ai.prileno.keyboard.app

import android.view.HapticFeedbackConstants
import android.view.View

private object KeyButtonHapticFirst : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
