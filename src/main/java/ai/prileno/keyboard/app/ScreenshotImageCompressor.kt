/*
 * Converts an image behind a content Uri into a smaller JPEG in the app cache directory. A
 * bounds-only decode reads the size, a sampled decode loads a smaller bitmap, and that bitmap is
 * written at a clamped quality. The result reports the temp file, its byte count and the decoded
 * bitmap's dimensions.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

object ScreenshotImageCompressor {
    fun compress(
        context: Context,
        uri: Uri,
        maxSidePx: Int = DEFAULT_MAX_SIDE_PX,
        quality: Int = DEFAULT_QUALITY,
    ): CompressedScreenshot {
        // First pass reads only the image dimensions to pick a sample size.
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        context.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }

        // If the bounds decode fails, outWidth and outHeight stay negative, so sampleSize returns
        // 1 and the full decode decides whether the image can be read.
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSidePx)
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // A null decode, from an unreadable stream or an unsupported format, throws
        // IllegalStateException instead of returning a result.
        val bitmap = context.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: error("无法读取截图。")

        // Each call creates a new, uniquely named file, and nothing in this method deletes it.
        val tempFile = File.createTempFile("opening-", ".jpg", context.cacheDir)
        FileOutputStream(tempFile).use { output ->
            val clamped = quality.coerceIn(50, 95)
            // Quality is first clamped into 50..95, so a request of 100 is written at 95 and a
            // request of 10 at 50.
            bitmap.compress(Bitmap.CompressFormat.JPEG, clamped, output)
        }
        return CompressedScreenshot(
            file = tempFile,
            contentType = "image/jpeg",
            byteSize = tempFile.length(),
            width = bitmap.width,
            height = bitmap.height,
        )
    }

    private fun sampleSize(width: Int, height: Int, maxSidePx: Int): Int {
        val largestSide = maxOf(width, height)
        // Returns 1 when the image already fits or maxSidePx is zero or negative, which also
        // avoids dividing by zero.
        if (largestSide <= maxSidePx || maxSidePx <= 0) return 1
        // Example: a 4000x3000 image with maxSidePx 1600 gives ceil(4000 / 1600) = ceil(2.5) = 3.
        return ceil(largestSide / maxSidePx.toDouble()).toInt().coerceAtLeast(1)
    }

    private const val DEFAULT_MAX_SIDE_PX = 1_600
    private const val DEFAULT_QUALITY = 82
}
