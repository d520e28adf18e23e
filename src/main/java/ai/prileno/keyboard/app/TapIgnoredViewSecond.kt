/*
 * No-op view callback; the given view is ignored.
 */
package ai.prileno.keyboard.app

import android.view.View

private object TapIgnoredViewSecond : Function1<View, Unit> {
    override fun invoke(view: View) = Unit
}
