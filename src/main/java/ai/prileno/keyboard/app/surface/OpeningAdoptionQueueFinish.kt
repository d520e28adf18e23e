/*
 * A one-shot completion callback: the first invoke clears the controller's in-flight prepare flag
 * and drains its queue; later invokes do nothing.
 */
package ai.prileno.keyboard.app.surface

import kotlin.jvm.internal.Ref

internal class OpeningAdoptionQueueFinish(
    private val finished: Ref.BooleanRef,
    private val controller: OpeningOverlayController,
) : () -> Unit {
    override fun invoke() {
        if (!finished.element) {
            finished.element = true
            controller.openingAdoptionPrepareInFlight = false
            controller.drainOpeningAdoptionPrepareQueue()
        }
    }
}
