/*
 * Checks the host text read during split-send preflight. If the text before the cursor still ends
 * with the preview's original text, writing starts at segment 0. Otherwise the run is retired, its
 * inserted context is cleared, the mismatch notice is shown and the overlay is re-rendered.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult

internal class BeginSplitSendPreflightCallback(
    private val activeRun: SplitSendCoordinator.ActiveSplitSendRun,
    private val coordinator: SplitSendCoordinator,
    private val verification: SplitSendCoordinator.SplitSendHostVerification,
) : (CommandResult.Applied) -> Unit {
    override fun invoke(applied: CommandResult.Applied) {
        val beforeCursor = (applied.payload as? CommandPayload.SurroundingText)?.beforeCursor
        // A blank original text never matches, so such a run always takes the failure path.
        if (
            activeRun.preview.originalText.isNotBlank() &&
            beforeCursor?.endsWith(activeRun.preview.originalText) == true
        ) {
            coordinator.writeSplitSegment(activeRun = activeRun, index = 0)
            return
        }
        // 宿主文本已不以原文结尾：仅在本次运行仍为当前登记运行时才报告失败。
        if (!coordinator.retireExactRegisteredSplitSendRun(activeRun)) {
            return
        }
        verification.clearInsertedContext()
        coordinator.strategyFor(activeRun.preview.source)
            .showFailureNotice(verification.mismatchMessage)
        coordinator.renderOverlayContent()
    }
}
