/*
 * Receives the outcome of preparing a help-reply generation on an adoption lane and records it on
 * the lifecycle. The result is applied only if three checks pass: the delivery's original fence
 * equals the expected fence, the lifecycle's sequence still matches the fence's, and the
 * controller still treats this lifecycle as current. observationDone runs on every path, so the
 * caller is always told that the observation ended.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class HelpReplyGenerationReadyDelivery(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyReadyFence,
    private val controller: HelpReplyOverlayController,
    private val observationDone: () -> Unit
) : (AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyReadyFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionGenerationLease>>) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyReadyFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionGenerationLease>>
    ) {
        // This flag is cleared first, whatever the outcome, so the lifecycle is never left marked
        // as preparing.
        lifecycle.readyPreparing = false
        val result = delivery.completedResultOrNull()
        if (
            delivery.originalFence() == fence &&
            lifecycle.sequence == fence.sequence &&
            controller.isCurrentHelpReplyAdoptionLifecycle(lifecycle)
        ) {
            // A missing result is treated like unavailable metadata, and any other result kind
            // leaves the lifecycle unchanged.
            when (result) {
                is HelpReplyAdoptionPrepareResult.Prepared -> lifecycle.generation = result.lease
                HelpReplyAdoptionPrepareResult.NotExpected -> {
                    lifecycle.notExpected = true
                }
                is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
                null -> {
                    lifecycle.unavailable = true
                }
                else -> Unit
            }
            observationDone()
        } else if (result is HelpReplyAdoptionPrepareResult.Prepared) {
            // The fence or lifecycle moved on, so the freshly prepared generation is released.
            lifecycle.reporter.closeGeneration(
                result.lease,
                HelpReplyAdoptionLifecycleReason.ContextLost
            )
            observationDone()
        } else {
            observationDone()
        }
    }
}
