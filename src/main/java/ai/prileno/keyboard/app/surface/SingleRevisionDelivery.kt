/*
 * Handles the outcome of preparing a single revision. A prepared lease is stored on the untracked
 * insert observation and marked StaleContext if the fence, the lifecycle or the frozen state no
 * longer match. The controller then settles it. NotExpected, failed or missing results instead set
 * flags on the lifecycle, and the completion callback runs after every branch.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class SingleRevisionDelivery(
    private val observation: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert.Untracked,
    private val fence: HelpReplyOverlayController.HelpReplyRevisionFence,
    private val controller: HelpReplyOverlayController,
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val observationDone: () -> Unit,
) : (AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyRevisionFence, HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision>>) -> Unit {

    override fun invoke(
        delivery: AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyRevisionFence, HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision>>,
    ) {
        val result = delivery.completedResultOrNull()
        when (result) {
            is HelpReplyAdoptionPrepareResult.Prepared -> {
                // The lease is stored even when the context turns out to be stale, so settling
                // still receives it.
                observation.prepared = result.lease
                // A revision prepared for an outdated fence or lifecycle is settled as stale.
                if (
                    delivery.originalFence() != fence ||
                    !controller.isCurrentHelpReplyAdoptionLifecycle(lifecycle) ||
                    lifecycle.frozen
                ) {
                    observation.resolution = HelpReplyAdoptionInsertResolution.StaleContext
                }
                // Settled whether or not it was marked stale; only the resolution differs.
                controller.settlePendingHelpReplySingleRevision(observation)
            }
            HelpReplyAdoptionPrepareResult.NotExpected -> lifecycle.notExpected = true
            is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
            null,
            -> lifecycle.unavailable = true
        }
        observationDone()
    }

}
