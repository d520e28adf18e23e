/*
 * Passes the clicked button on to the supplied copy-spotlight callback.
 */
package ai.prileno.keyboard.app

import android.view.View

class OnboardingCopySpotlightClick(private val onCopySpotlightTarget: (View) -> Unit) : (View) -> Unit {
    override fun invoke(button: View) {
        onCopySpotlightTarget(button)
    }
}
