/*
 * Handles, on the main thread, the result of preparing a candidate insert. A Prepared result puts
 * its lease on the untracked observation, marks the observation stale if the presentation moved
 * on, and passes it to the controller to settle. Every other outcome only sets a flag on the
 * adoption lifecycle. observationDone runs last on every path.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyCandidateInsertFence
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.PreparedHelpReplyCandidateInsert

internal class CandidateInsertDeliveryHandler(
    private val observation: PreparedHelpReplyCandidateInsert.Untracked,
    private val fence: HelpReplyCandidateInsertFence,
    private val binding: HelpReplyAdoptionPresentationBinding,
    private val controller: HelpReplyOverlayController,
    private val observationDone: () -> Unit,
) : (AdoptionLaneDelivery<HelpReplyCandidateInsertFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionInsertLease>>) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<
            HelpReplyCandidateInsertFence,
            out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionInsertLease>,
            >,
    ) {
        when (val result = delivery.completedResultOrNull()) {
            is HelpReplyAdoptionPrepareResult.Prepared -> {
                // The lease is stored before the stale check, so even a stale observation reaches
                // settlePendingHelpReplyCandidateInsert with its lease set.
                observation.lease = result.lease
                // The insert went stale if the presentation moved on while it was prepared.
                if (delivery.originalFence() != fence ||
                    binding.terminal ||
                    controller.activeHelpReplyAdoptionPresentation !== binding ||
                    binding.lifecycle.closed
                ) {
                    // Only the stale case is written here; otherwise the observation's resolution
                    // is left as it was.
                    observation.resolution = HelpReplyAdoptionInsertResolution.StaleContext
                }
                controller.settlePendingHelpReplyCandidateInsert(observation)
            }
            // This branch and the unavailable branch below do not settle, so no pending insert
            // goes to the controller.
            HelpReplyAdoptionPrepareResult.NotExpected -> {
                binding.lifecycle.notExpected = true
            }
            is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
            null,
            -> {
                binding.lifecycle.unavailable = true
            }
        }
        // Runs after every branch, including the stale and failed ones, so the caller's
        // observation is always released.
        observationDone()
    }
}
