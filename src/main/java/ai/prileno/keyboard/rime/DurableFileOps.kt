package ai.prileno.keyboard.rime

import java.io.File

/** File mechanics seam for durable patch writes, cleanup, and directory checks. */
internal interface DurableFileOps {
    fun requireDirectory(directory: File)
    /**
     * Returns whether the directory exists, so callers can skip cleanup when absent.
     */
    fun requireDirectoryIfPresent(directory: File): Boolean
    fun readRegularFileOrNull(file: File): ByteArray?
    fun replaceRegularFileAtomically(file: File, content: ByteArray)
    fun deleteRegularFileIfPresent(file: File)
}
