/*
 * Describes a package: name, version name and code, and signer hash strings.
 */
package ai.prileno.keyboard.app

data class ApkPackageIdentity(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
)
