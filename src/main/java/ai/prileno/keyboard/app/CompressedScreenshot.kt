/*
 * Describes a compressed screenshot file with its content type, byte size and pixel dimensions.
 */
package ai.prileno.keyboard.app

import java.io.File

data class CompressedScreenshot(
    val file: File,
    val contentType: String,
    val byteSize: Long,
    val width: Int,
    val height: Int
)
