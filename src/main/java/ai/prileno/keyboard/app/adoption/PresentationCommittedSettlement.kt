/*
 * Settles a presentation as committed by handing its token to the active runtime's tracker and
 * returning the single batch item the tracker produces.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken

internal object PresentationCommittedSettlement :
    (AndroidAdoptionRuntime.Active, AdoptionLifecyclePresentationToken) -> AdoptionBatchItem {
    override fun invoke(
        current: AndroidAdoptionRuntime.Active,
        token: AdoptionLifecyclePresentationToken,
    ): AdoptionBatchItem = current.tracker.presentationCommitted(token)
}
