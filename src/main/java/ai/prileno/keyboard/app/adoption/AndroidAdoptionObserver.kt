package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current live content identity in memory and forwards pre-send
 * observation arm requests while one is present.
 */
internal class AndroidAdoptionObserver(
    private val requestLiveContentObservationArm: (AdoptionObservationArmReason) -> Unit = {},
) : AutoCloseable {
    private val liveContent = AtomicReference<AdoptionLiveContentIdentity?>(null)

    // Starting and finishing an editor both drop any identity, so nothing from a previous editor
    // can arm observation.
    fun beginEditorSession() {
        liveContent.set(null)
    }

    fun finishEditorSession() {
        liveContent.set(null)
    }

    fun publishLiveContent(identity: AdoptionLiveContentIdentity) {
        liveContent.set(identity)
    }

    // Clears only while this identity is still the stored one, leaving a newer published identity
    // in place. The loop repeats only when a concurrent change beats the compare-and-set.
    fun retireLiveContent(identity: AdoptionLiveContentIdentity) {
        while (true) {
            val current = liveContent.get() ?: return
            if (current != identity) return
            if (liveContent.compareAndSet(current, null)) return
        }
    }

    fun retireAttributionForLocalResult() {
        liveContent.set(null)
    }

    fun invalidateForProductPhasePromotion() {
        liveContent.set(null)
    }

    // True exactly while an identity is held.
    fun mayRearmLiveContentObservation(): Boolean = liveContent.get() != null

    /**
     * Pre-send arm is a hint only and is ignored without a current live content
     * identity; failures of the request are swallowed.
     */
    fun requestPreSendObservationArm() {
        if (!mayRearmLiveContentObservation()) return
        // Any exception from the arm request is dropped, so it never propagates to the caller's
        // gesture handling.
        runCatching { requestLiveContentObservationArm(AdoptionObservationArmReason.PreSendGesture) }
    }

    /** Clears the retained live content identity. */
    override fun close() {
        liveContent.set(null)
    }
}
