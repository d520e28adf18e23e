package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.app.CompressedScreenshot
import ai.prileno.keyboard.app.ScreenshotImageCompressor
import android.content.Context
import android.net.Uri

/**
 * Turns a picked or pasted image into a local JPEG under HelpReplyImageLimits.MAX_IMAGE_BYTES,
 * plus a small thumbnail for the overlay's tile. An image still over the limit at the smallest
 * size, or one that cannot be read, fails with HelpReplyImagePreparationException.
 */
internal class HelpReplyImageAssetPreparer(context: Context) : HelpReplyImagePreparing {
    private val context = context.applicationContext

    override fun prepare(
        uri: Uri,
        origin: HelpReplyImageOrigin,
        imageId: String,
        dedupeKey: String,
    ): PreparedHelpReplyImage {
        val image = compressUnderLimit(uri)
        // The thumbnail is only for display; without one the tile shows its placeholder icon.
        val thumbnail = runCatching { ScreenshotImageCompressor.compress(context, uri, THUMBNAIL_MAX_SIDE_PX) }.getOrNull()
        return PreparedHelpReplyImage(
            HelpReplyImagePayload(
                id = imageId,
                sourceUri = uri.toString(),
                localFilePath = image.file.absolutePath,
                thumbnailPath = thumbnail?.file?.absolutePath,
                dedupeKey = dedupeKey,
                origin = origin,
                contentType = image.contentType,
                sourceContentType = runCatching { context.contentResolver.getType(uri) }.getOrNull(),
                byteSize = image.byteSize,
                width = image.width,
                height = image.height,
            ),
        )
    }

    // Each pass halves the longest side until the JPEG fits the limit.
    private fun compressUnderLimit(uri: Uri): CompressedScreenshot {
        var maxSidePx = MAX_SIDE_PX
        while (true) {
            val compressed = try {
                ScreenshotImageCompressor.compress(context, uri, maxSidePx)
            } catch (e: Exception) {
                throw HelpReplyImagePreparationException("无法读取图片。", e)
            }
            if (compressed.byteSize in 1..HelpReplyImageLimits.MAX_IMAGE_BYTES) return compressed
            compressed.file.delete()
            if (compressed.byteSize <= 0L || maxSidePx <= MIN_SIDE_PX) {
                throw HelpReplyImagePreparationException("图片过大，无法使用。")
            }
            maxSidePx /= 2
        }
    }

    private companion object {
        const val MAX_SIDE_PX = 1_600
        const val MIN_SIDE_PX = 400
        const val THUMBNAIL_MAX_SIDE_PX = 256
    }
}
