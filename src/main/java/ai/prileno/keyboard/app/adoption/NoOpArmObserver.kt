/*
 * Satisfies the three-argument arm-observer type with a stateless singleton that discards the
 * identity, text and reason it receives.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason

/** Default arm observer that ignores every notification. */
internal object NoOpArmObserver : (AdoptionLiveContentIdentity, String, AdoptionObservationArmReason) -> Unit {
    override fun invoke(identity: AdoptionLiveContentIdentity, text: String, reason: AdoptionObservationArmReason) = Unit
}
