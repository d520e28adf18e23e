/*
 * Runs after the host applies Return for one segment. It moves the run into WaitingToVerifyReturn
 * and schedules readSplitReturnResult for the deadline that submitSplitReturn fixed. The read
 * happens only if the run still holds that exact phase when the timer fires.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.CommandResult

import android.os.SystemClock

internal class SubmitSplitReturnCallback(
    private val segmentIndex: Int,
    private val verificationAt: Long,
    private val activeRun: SplitSendCoordinator.ActiveSplitSendRun,
    private val coordinator: SplitSendCoordinator,
) : (CommandResult.Applied) -> Unit {
    override fun invoke(applied: CommandResult.Applied) {
        val waitingToVerify = SplitSendRunPhase.WaitingToVerifyReturn(segmentIndex, verificationAt)
        activeRun.phase = waitingToVerify
        // The delay is clamped at zero, so a deadline of 5,000 reached at uptime 5,200 reads
        // immediately.
        coordinator.mainHandler.postDelayed(
            {
                if (!coordinator.isExactWritableSplitSendRun(activeRun, waitingToVerify)) return@postDelayed
                coordinator.readSplitReturnResult(
                    activeRun = activeRun,
                    segmentIndex = segmentIndex,
                    verificationAtUptimeMs = verificationAt,
                )
            },
            (verificationAt - SystemClock.uptimeMillis()).coerceAtLeast(0L),
        )
    }
}
