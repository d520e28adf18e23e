/*
 * Reads the package identity of an APK file on disk or of an installed package through
 * PackageManager, asking for signing certificates on both paths. Each path uses the flags-object
 * overload on API 33 and up and the int-flag overload below that. It then turns the PackageInfo
 * into an ApkPackageIdentity that holds the sha256 of each content signer.
 */
package ai.prileno.keyboard.app

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

internal class PackageManagerApkPackageInspector(
    private val packageManager: PackageManager,
) : ApkPackageInspector {
    override fun inspectArchive(file: File): ApkPackageIdentity? =
        packageInfoForArchive(file)?.toIdentity()

    override fun inspectInstalled(packageName: String): ApkPackageIdentity? =
        packageInfoForInstalled(packageName)?.toIdentity()

    private fun packageInfoForArchive(file: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    private fun packageInfoForInstalled(packageName: String): PackageInfo? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

    private fun PackageInfo.toIdentity(): ApkPackageIdentity? {
        // Each signature's bytes go through sha256, and the set merges duplicate digests; a
        // missing signingInfo gives an empty set.
        val signers = signingInfo
            ?.apkContentsSigners
            ?.map { signature -> sha256(signature.toByteArray()) }
            ?.toSet()
            .orEmpty()
        // No signers means no identity, so callers never get one with an empty signer set.
        if (signers.isEmpty()) return null
        return ApkPackageIdentity(
            packageName = packageName,
            versionName = versionName.orEmpty(),
            versionCode = longVersionCode,
            signerSha256 = signers,
        )
    }
}
