package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity

/** Default live-content identity observer that ignores every notification. */
internal object NoOpIdentityObserver : (AdoptionLiveContentIdentity) -> Unit {
    /**
     * Reads no field of the identity and has no side effects.
     */
    override fun invoke(identity: AdoptionLiveContentIdentity) = Unit
}
