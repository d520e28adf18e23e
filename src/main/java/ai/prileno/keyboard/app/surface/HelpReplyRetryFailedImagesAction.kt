/*
 * Retries the upload of each image in the captured failed list by its payload id, one call per
 * image; an empty list makes no calls and the host is unused.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.helpreply.HelpReplySelectedImage
import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class HelpReplyRetryFailedImagesAction(
    private val failedImages: List<HelpReplySelectedImage>,
    private val controller: HelpReplyOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(host: FeatureHostContext) {
        failedImages.forEach { image ->
            controller.helpReplyImageSourceController.retryUpload(image.payload.id)
        }
    }
}
