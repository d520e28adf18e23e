/*
 * Describes one payload file by relative path, sha256 value and optional byte size.
 */
package ai.prileno.keyboard.rime

data class RimeAssetSpec(
    val relativePath: String,
    val sha256: String,
    val byteSize: Long? = null,
)
