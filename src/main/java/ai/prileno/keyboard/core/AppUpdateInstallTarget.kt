/*
 * Pairs a release with its download URL and artifact metadata.
 */
package ai.prileno.keyboard.core

data class AppUpdateInstallTarget(
    val release: AppUpdateRelease,
    val downloadUrl: String,
    val artifact: AppUpdateArtifact,
)
