/*
 * Installed means files were copied now; UpToDate means the existing verified files were kept.
 */
package ai.prileno.keyboard.rime

enum class RimeAssetInstallStatus {
    Installed,
    UpToDate,
}
