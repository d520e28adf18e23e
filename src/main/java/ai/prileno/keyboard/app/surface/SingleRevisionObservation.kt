/*
 * Starts preparation of one revision for an untracked insert. With no generation lease on the
 * lifecycle, it marks the lifecycle unavailable and completes at once. Otherwise it asks the
 * lifecycle's reporter to prepare under the revision fence, with SingleRevisionPreparer doing the
 * work and SingleRevisionDelivery handling the result.
 */
package ai.prileno.keyboard.app.surface

internal class SingleRevisionObservation(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyRevisionFence,
    private val revision: HelpReplyAdoptionSingleRevision,
    private val observation: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert.Untracked,
    private val controller: HelpReplyOverlayController,
) : (() -> Unit) -> Unit {

    override fun invoke(observationDone: () -> Unit) {
        val generation = lifecycle.generation
        if (generation == null) {
            lifecycle.unavailable = true
            observationDone()
            return
        }
        // Completion is left to SingleRevisionDelivery from here.
        lifecycle.reporter.prepare(
            fence,
            SingleRevisionPreparer(generation, revision),
            SingleRevisionDelivery(
                observation = observation,
                fence = fence,
                controller = controller,
                lifecycle = lifecycle,
                observationDone = observationDone,
            ),
        )
    }

}
