package ai.prileno.keyboard.app.surface

/**
 * Where a split-send run continues after the host restarts.
 */
internal sealed interface SplitSendRestartContinuation {
    /** Verifying the return of [segmentIndex] at [verificationAtUptimeMs]. */
    data class Verifying(
        val segmentIndex: Int,
        val verificationAtUptimeMs: Long,
    ) : SplitSendRestartContinuation

    /** Waiting to resume with [nextSegmentIndex] at [resumeAtUptimeMs]. */
    data class WaitingForNext(
        val nextSegmentIndex: Int,
        val resumeAtUptimeMs: Long,
    ) : SplitSendRestartContinuation
}
