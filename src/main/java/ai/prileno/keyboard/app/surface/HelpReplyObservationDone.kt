/*
 * One-shot completion for an adoption observation. The shared flag lets only the first call clear
 * the in-flight marker and drain the queued observations.
 */
package ai.prileno.keyboard.app.surface

import kotlin.jvm.internal.Ref

internal class HelpReplyObservationDone(
    private val completed: Ref.BooleanRef,
    private val controller: HelpReplyOverlayController,
) : () -> Unit {
    override fun invoke() {
        if (completed.element) return
        completed.element = true
        controller.helpReplyAdoptionObservationInFlight = false
        controller.drainHelpReplyAdoptionObservations()
    }
}
