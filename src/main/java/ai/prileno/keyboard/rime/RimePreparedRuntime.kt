/*
 * Prepared directory layout, plus the identity string that asset installation reported.
 */
package ai.prileno.keyboard.rime

data class RimePreparedRuntime(
    val paths: RimeRuntimePaths,
    val sharedSupportIdentity: String
)
