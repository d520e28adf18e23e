package ai.prileno.keyboard.app.surface

import android.view.View

/**
 * A view callback for the main panel that ignores its view and does nothing.
 */
internal object HelpReplyMainPanelNoOp : (View) -> Unit {
    override fun invoke(view: View) = Unit
}
