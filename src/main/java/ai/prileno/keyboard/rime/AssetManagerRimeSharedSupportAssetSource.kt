/*
 * Opens shared-support asset files by joining a root folder, "RimeSharedSupport" by default, to
 * the relative path with a slash.
 */
package ai.prileno.keyboard.rime

import android.content.res.AssetManager
import java.io.InputStream

class AssetManagerRimeSharedSupportAssetSource(
    private val assetManager: AssetManager,
    private val rootPath: String = "RimeSharedSupport",
) : RimeSharedSupportAssetSource {
    override fun open(relativePath: String): InputStream =
        assetManager.open("$rootPath/$relativePath")
}
