/*
 * A view callback for utility rows that ignores its view and does nothing.
 */
package ai.prileno.keyboard.app.surface

import android.view.View

internal object HelpReplyGridUtilityRowNoOp : (View) -> Unit {
    override fun invoke(view: View) = Unit
}
