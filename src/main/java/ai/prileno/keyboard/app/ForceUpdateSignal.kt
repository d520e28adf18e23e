/*
 * Carries one forced-update notice: the optional target release, version, build and config
 * revision, plus a message and the time it was observed.
 */
package ai.prileno.keyboard.app

data class ForceUpdateSignal(
    val targetReleaseId: String?,
    val targetVersion: String?,
    val targetBuild: Long?,
    val configRevision: Long?,
    val message: String,
    val observedAtEpochMs: Long
)
