/*
 * Plays the keyboard-tap haptic feedback on the view passed to it.
 */
package ai.prileno.keyboard.app

import android.view.HapticFeedbackConstants
import android.view.View

private object KeyButtonHapticSecond : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
