/*
 * Groups transaction, disk attempt, patch candidate and optional deploy method; only this module
 * constructs it.
 */
package ai.prileno.keyboard.rime

@PublishedApi
internal class RimeConfigurationAttemptCapability internal constructor(
    val transaction: RimeConfigurationTransactionCapability,
    val diskAttempt: RimeDiskAttemptCapability,
    val candidate: RimePatchCandidate,
    val expectedMethod: NativeRimeDeployMethod?,
)
