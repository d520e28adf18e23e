/*
 * Holds a download's part and final files, its byte size and hash.
 */
package ai.prileno.keyboard.app

import java.io.File

data class ApkDownloadResult(
    val partFile: File,
    val finalFile: File,
    val sizeBytes: Long,
    val sha256: String,
)
