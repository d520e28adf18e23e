/*
 * Records which disk attempt prepared which patch candidate, for later checking.
 */
package ai.prileno.keyboard.rime

class RimeDiskPreparationReceipt internal constructor(
    private val attempt: RimeDiskAttemptCapability,
    private val candidate: RimePatchCandidate,
) {
    /**
     * Uses reference identity, so equal but distinct objects fail.
     */
    internal fun proves(
        expectedAttempt: RimeDiskAttemptCapability,
        expectedCandidate: RimePatchCandidate,
    ): Boolean =
        attempt === expectedAttempt && candidate === expectedCandidate
}
