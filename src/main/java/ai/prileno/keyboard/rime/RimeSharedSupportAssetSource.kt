/*
 * Abstracts opening a shared-support asset as an input stream by relative path.
 */
package ai.prileno.keyboard.rime

import java.io.InputStream

interface RimeSharedSupportAssetSource {
    fun open(relativePath: String): InputStream
}
