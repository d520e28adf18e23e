/*
 * Installs the bundled shared-support payload that a manifest in the asset source describes.
 * install parses that manifest and keeps the current payload when it matches or is a newer
 * verified generation. Otherwise it copies each listed file into a staging directory and verifies
 * the copy before it replaces the live directory, so a payload that fails verification never
 * replaces the current one.
 */
package ai.prileno.keyboard.rime

import java.io.File

private const val MANIFEST_FILE = "agent_rime_bundle.manifest.json"

class RimeAssetInstaller(
    private val source: RimeSharedSupportAssetSource,
) {
    fun install(paths: RimeRuntimePaths): RimeAssetInstallResult {
        paths.requiredDirectories().forEach { it.mkdirs() }
        val manifestJson = source.open(MANIFEST_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val manifest = RimeSharedSupportManifest.parse(manifestJson)
        require(manifest.files.isNotEmpty()) { "RimeSharedSupport manifest has no payload files" }

        val installed = installedManifest(paths.sharedSupport)
        // A matching identity is not enough: the files on disk must also verify, or they are
        // reinstalled.
        if (installed?.identity == manifest.identity && verifyClosedPayload(paths.sharedSupport, manifest).isEmpty()) {
            return RimeAssetInstallResult(
                status = RimeAssetInstallStatus.UpToDate,
                identity = manifest.identity,
                installedFiles = manifest.files.size,
            )
        }
        // A newer installed generation that still verifies is kept. For example, installed
        // generation 5 with bundled generation 4 reports the installed identity and file count.
        if (
            installed != null &&
            installed.generation > manifest.generation &&
            verifyClosedPayload(paths.sharedSupport, installed).isEmpty()
        ) {
            return RimeAssetInstallResult(
                status = RimeAssetInstallStatus.UpToDate,
                identity = installed.identity,
                installedFiles = installed.files.size,
            )
        }

        // Old staging contents are removed first, so files from an earlier run are not carried
        // into the new payload.
        val staging = File(paths.root, "SharedSupport.installing")
        if (staging.exists()) staging.deleteRecursively()
        staging.mkdirs()
        copySourceFile(MANIFEST_FILE, staging)
        manifest.files.forEach { spec -> copySourceFile(spec.relativePath, staging) }
        val payloadErrors = verifyClosedPayload(staging, manifest)
        if (payloadErrors.isNotEmpty()) {
            staging.deleteRecursively()
            throw IllegalStateException("Invalid RimeSharedSupport payload: ${payloadErrors.joinToString(",")}")
        }
        if (paths.sharedSupport.exists()) paths.sharedSupport.deleteRecursively()
        // If the rename fails, the staging directory is copied over the target and then deleted.
        if (!staging.renameTo(paths.sharedSupport)) {
            staging.copyRecursively(paths.sharedSupport, overwrite = true)
            staging.deleteRecursively()
        }
        // This runs again because the old directory was deleted and replaced above.
        paths.requiredDirectories().forEach { it.mkdirs() }
        return RimeAssetInstallResult(
            status = RimeAssetInstallStatus.Installed,
            identity = manifest.identity,
            installedFiles = manifest.files.size,
        )
    }

    private fun copySourceFile(relativePath: String, destinationRoot: File) {
        val destination = File(destinationRoot, relativePath)
        destination.parentFile?.mkdirs()
        source.open(relativePath).use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        }
    }

    private fun installedManifest(sharedSupport: File): RimeSharedSupportManifest? {
        val manifestFile = File(sharedSupport, MANIFEST_FILE)
        if (!manifestFile.isFile) return null
        // A missing or unparsable installed manifest gives null, which leads to a fresh install.
        return runCatching { RimeSharedSupportManifest.parse(manifestFile.readText()) }.getOrNull()
    }

    private fun verifyClosedPayload(root: File, manifest: RimeSharedSupportManifest): List<String> {
        // An empty manifest is reported as an error here instead of being passed to the resource
        // verifier.
        if (manifest.files.isEmpty()) return listOf("$MANIFEST_FILE:empty")
        return RimeResourceVerifier.verifyClosedPayload(root, manifest.files, setOf(MANIFEST_FILE))
    }
}
