/*
 * Handles the host's reply to writing one segment. A conditional suffix replacement must report
 * both matched and written, or the run fails with the mismatch notice. After any accepted write
 * the run waits in WaitingToReturn, then submits Return for the same index if it still holds that
 * phase.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.HostAction

import android.os.SystemClock

/**
 * Pause between a segment's write and its Return.
 */
private const val SPLIT_SEND_REATTACH_AVAILABLE_DELAY_MS = 360L

internal class WriteSplitSegmentCallback(
    private val action: HostAction,
    private val coordinator: SplitSendCoordinator,
    private val activeRun: SplitSendCoordinator.ActiveSplitSendRun,
    private val index: Int,
) : (CommandResult.Applied) -> Unit {
    override fun invoke(applied: CommandResult.Applied) {
        if (action is HostAction.ReplaceSuffixIfMatches) {
            val write = applied.payload as? CommandPayload.ConditionalWrite
            if (write == null || !write.matched || !write.written) {
                coordinator.failActiveSplitSend(activeRun, "聊天框变了，请重新选择")
                return
            }
        }
        // resumeAt only records the expected Return time in the phase; the timer uses the constant
        // directly. For example, uptime 10,000 gives resumeAt 10,360.
        val resumeAt = SystemClock.uptimeMillis() + SPLIT_SEND_REATTACH_AVAILABLE_DELAY_MS
        val waitingToReturn = SplitSendRunPhase.WaitingToReturn(index, resumeAt)
        activeRun.phase = waitingToReturn
        coordinator.mainHandler.postDelayed(
            {
                if (!coordinator.isExactWritableSplitSendRun(activeRun, waitingToReturn)) return@postDelayed
                coordinator.submitSplitReturn(activeRun, index)
            },
            SPLIT_SEND_REATTACH_AVAILABLE_DELAY_MS,
        )
    }
}
