/*
 * A click handler that does nothing with the clicked view when invoked.
 */
package ai.prileno.keyboard.app

import android.view.View

object OnboardingBodyIgnoredClick : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
