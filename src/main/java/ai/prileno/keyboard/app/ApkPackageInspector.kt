/*
 * Reads an ApkPackageIdentity from an APK file or from an installed package; either call may
 * return null or throw.
 */
package ai.prileno.keyboard.app

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal interface ApkPackageInspector {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun inspectArchive(file: File): ApkPackageIdentity?

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun inspectInstalled(packageName: String): ApkPackageIdentity?
}
