/*
 * Reports an install outcome: its status, the chosen manifest identity and payload file count.
 */
package ai.prileno.keyboard.rime

data class RimeAssetInstallResult(
    val status: RimeAssetInstallStatus,
    val identity: String,
    val installedFiles: Int,
)
