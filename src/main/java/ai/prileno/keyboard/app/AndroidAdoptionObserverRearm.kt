package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason

/**
 * Forwards the observer's rearm request, carrying only the
 * [ai.prileno.keyboard.app.surface.AdoptionObservationArmReason], to the service.
 */
internal class AndroidAdoptionObserverRearm(
    private val service: AgentKeyboardImeService,
) : (AdoptionObservationArmReason) -> Unit {
    /**
     * Called once per rearm request; no filtering or deduplication happens here.
     */
    override fun invoke(reason: AdoptionObservationArmReason) {
        service.requestAdoptionObservationRearm(reason)
    }
}
