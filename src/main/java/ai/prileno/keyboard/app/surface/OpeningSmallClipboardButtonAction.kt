/*
 * Action for the small clipboard button: reads a clipboard image through the controller, but only
 * while the layout is enabled.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.widget.FrameLayout

internal class OpeningSmallClipboardButtonAction(
    private val layout: FrameLayout,
    private val controller: OpeningOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(token: FeatureHostContext) {
        if (layout.isEnabled) controller.readOpeningClipboardImage(token)
    }
}
