/*
 * Installs the shared support assets into the given layout, then returns that layout with the
 * identity the installer reported.
 */
package ai.prileno.keyboard.rime

class RimeRuntimePreparer(private val assetSource: RimeSharedSupportAssetSource) {
    fun prepare(paths: RimeRuntimePaths): RimePreparedRuntime {
        val install = RimeAssetInstaller(assetSource).install(paths)
        return RimePreparedRuntime(paths = paths, sharedSupportIdentity = install.identity)
    }
}
