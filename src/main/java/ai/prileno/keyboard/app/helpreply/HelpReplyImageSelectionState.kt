/*
 * Holds the image selection together with separate revision counters for membership changes and
 * upload changes.
 */
package ai.prileno.keyboard.app.helpreply

internal data class HelpReplyImageSelectionState(
    val images: List<HelpReplySelectedImage> = emptyList(),
    val sourceRevision: Int = 0,
    val uploadRevision: Int = 0,
) {
    /**
     * Null when the selection is empty or any image is not Stored. Otherwise it lists the asset
     * ids in selection order.
     */
    val assetIdsOrNull: List<String>?
        get() = images
            .takeIf { imageList -> imageList.isNotEmpty() }
            ?.map { image -> (image.upload as? HelpReplyImageUploadState.Stored)?.assetId }
            ?.takeIf { assetIds ->
                assetIds.all { assetId -> assetId != null }
            }
            ?.filterNotNull()
}
