/*
 * Groups an update artifact's SHA-256 text, size in bytes and signer SHA-256 text.
 */
package ai.prileno.keyboard.core

data class AppUpdateArtifact(
    val sha256: String,
    val sizeBytes: Long,
    val signerSha256: String,
)
