/*
 * Action for the small upload button: opens the screenshot picker through the controller, but only
 * while the layout is enabled.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.widget.FrameLayout

internal class OpeningSmallUploadButtonAction(
    private val layout: FrameLayout,
    private val controller: OpeningOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(token: FeatureHostContext) {
        if (layout.isEnabled) controller.openScreenshotPicker(token)
    }
}
