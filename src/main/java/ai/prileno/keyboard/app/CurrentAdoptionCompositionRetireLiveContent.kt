/*
 * Adapts the adoption observer's live-content retirement into a function value, so callers can
 * retire identities without holding a reference to the observer itself.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity

/**
 * Retires one exact live-content identity on the adoption observer.
 */
internal class CurrentAdoptionCompositionRetireLiveContent(
    private val observer: AndroidAdoptionObserver,
) : (AdoptionLiveContentIdentity) -> Unit {
    override fun invoke(identity: AdoptionLiveContentIdentity) {
        observer.retireLiveContent(identity)
    }
}
