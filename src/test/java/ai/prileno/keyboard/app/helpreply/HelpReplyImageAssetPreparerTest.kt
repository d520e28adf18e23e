/*
 * Checks, under Robolectric with native graphics, how HelpReplyImageAssetPreparer turns a file Uri
 * into an upload payload. One test writes a noisy PNG larger than
 * HelpReplyImageLimits.MAX_IMAGE_BYTES and expects a JPEG payload whose recorded size matches its
 * file on disk, stays within the limit and has its longer side at most 1,600 pixels. The other
 * feeds a text file named .png and expects HelpReplyImagePreparationException.
 */
package ai.prileno.keyboard.app.helpreply

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpReplyImageAssetPreparerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun anImageOverTheLimitIsPreparedAsAJpegUnderIt() {
        // Random pixels barely compress, so this PNG is larger than the 10 MiB limit.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888)
        // The OR forces the alpha byte to 0xFF so every pixel is opaque while the colour bytes
        // stay random; 2400 × 1800 gives 4,320,000 pixels.
        bitmap.setPixels(IntArray(2400 * 1800) { random.nextInt() or 0xFF000000.toInt() }, 0, 2400, 0, 0, 2400, 1800)
        val source = File(context.cacheDir, "large.png")
        source.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Guards the premise: a source already under the limit would not exercise the shrinking
        // path.
        assertTrue(source.length() > HelpReplyImageLimits.MAX_IMAGE_BYTES)

        val payload = HelpReplyImageAssetPreparer(context)
            .prepare(Uri.fromFile(source), HelpReplyImageOrigin.PhotoPicker, "image-1", "dedupe-1")
            .payload

        assertTrue(payload.byteSize in 1..HelpReplyImageLimits.MAX_IMAGE_BYTES)
        // The payload's size must describe the bytes actually written to its local file.
        assertEquals(payload.byteSize, File(payload.localFilePath!!).length())
        assertEquals("image/jpeg", payload.contentType)
        assertTrue(maxOf(payload.width, payload.height) <= 1_600)
    }

    @Test
    fun aFileThatIsNoImageFailsPreparation() {
        val source = File(context.cacheDir, "not-an-image.png").apply { writeText("plain text") }

        assertThrows(HelpReplyImagePreparationException::class.java) {
            HelpReplyImageAssetPreparer(context)
                .prepare(Uri.fromFile(source), HelpReplyImageOrigin.Clipboard, "image-2", "dedupe-2")
        }
    }
}
