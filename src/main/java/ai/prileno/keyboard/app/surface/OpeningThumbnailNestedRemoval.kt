/*
 * Removes the expected source image through the controller when invoked, and does nothing when the
 * id is null.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class OpeningThumbnailNestedRemoval(
    private val expectedImageId: String?,
    private val controller: OpeningOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(host: FeatureHostContext) {
        expectedImageId?.let(controller::removeOpeningSourceImage)
    }
}
