/*
 * View callback that ignores its view and always returns null.
 */
package ai.prileno.keyboard.app

import android.view.View

private object KeyButtonNullViewCallback : Function1<View, Nothing?> {
    override fun invoke(view: View): Nothing? = null
}
