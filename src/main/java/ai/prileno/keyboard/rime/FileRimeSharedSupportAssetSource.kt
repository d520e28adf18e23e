/*
 * Opens assets as file streams resolved against a fixed root; callers close them.
 */
package ai.prileno.keyboard.rime

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal class FileRimeSharedSupportAssetSource(private val root: File) : RimeSharedSupportAssetSource {
    override fun open(relativePath: String): InputStream = FileInputStream(File(root, relativePath))
}
