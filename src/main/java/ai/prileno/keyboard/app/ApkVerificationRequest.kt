/*
 * Inputs for verifying a downloaded APK: the download, the target package and version, and the
 * expected size, hash and signer hashes.
 */
package ai.prileno.keyboard.app

data class ApkVerificationRequest(
    val download: ApkDownloadResult,
    val applicationId: String,
    val targetVersionName: String,
    val targetVersionCode: Long,
    val expectedSizeBytes: Long,
    val expectedSha256: String,
    val expectedSignerSha256: String,
    val canonicalSignerSha256: String,
)
