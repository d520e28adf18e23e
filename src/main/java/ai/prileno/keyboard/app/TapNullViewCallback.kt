/*
 * Ignores its view argument and returns null every time.
 */
package ai.prileno.keyboard.app

import android.view.View

private object TapNullViewCallback : Function1<View, Nothing?> {
    override fun invoke(view: View): Nothing? = null
}
