/*
 * Enumerates the phases a split send can be in: preflight, writing a segment, waiting, returning,
 * verifying the return, reattaching or suspending around a restart, rolling back, and pausing
 * before the next segment. Timed phases carry their deadline as uptime in milliseconds.
 */
package ai.prileno.keyboard.app.surface

internal sealed interface SplitSendRunPhase {
    data object Preflighting : SplitSendRunPhase

    data class WritingSegment(val segmentIndex: Int) : SplitSendRunPhase

    data class WaitingToReturn(
        val segmentIndex: Int,
        val returnAtUptimeMs: Long,
    ) : SplitSendRunPhase

    data class Returning(
        val segmentIndex: Int,
        val verificationAtUptimeMs: Long,
    ) : SplitSendRunPhase

    data class WaitingToVerifyReturn(
        val segmentIndex: Int,
        val verificationAtUptimeMs: Long,
    ) : SplitSendRunPhase

    data class ReadingReturn(
        val segmentIndex: Int,
        val verificationAtUptimeMs: Long,
    ) : SplitSendRunPhase

    data class Reattaching(val continuation: SplitSendRestartContinuation) : SplitSendRunPhase

    /**
     * Keeps the continuation needed to resume after a restart, together with the uptime at which
     * that hold expires.
     */
    data class SuspendedForRestart(
        val continuation: SplitSendRestartContinuation,
        val expiresAtUptimeMs: Long,
    ) : SplitSendRunPhase

    data class RollingBack(val segmentIndex: Int) : SplitSendRunPhase

    data class WaitingForNextSegment(
        val nextSegmentIndex: Int,
        val resumeAtUptimeMs: Long,
    ) : SplitSendRunPhase
}
