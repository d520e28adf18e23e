/*
 * Immutable description of one APK download: the release, the target build, the source URL and the
 * expected size in bytes.
 */
package ai.prileno.keyboard.app

internal data class ApkDownloadRequest(
    val releaseId: String,
    val targetBuild: Long,
    val downloadUrl: String,
    val expectedSizeBytes: Long,
)
