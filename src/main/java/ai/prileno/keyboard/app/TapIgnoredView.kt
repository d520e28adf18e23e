/*
 * View callback that does nothing with the view it receives.
 */
package ai.prileno.keyboard.app

import android.view.View

private object TapIgnoredView : Function1<View, Unit> {
    override fun invoke(view: View) = Unit
}
