package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.ImeAdoptionReporter

/**
 * Captures the reason now so the rearm can be run later on any reporter.
 */
internal class ObservationRearmAction(
    private val reason: AdoptionObservationArmReason,
) : (ImeAdoptionReporter) -> Unit {
    override fun invoke(reporter: ImeAdoptionReporter) {
        reporter.rearmLiveContentObservation(reason)
    }
}
