/*
 * Settles a presentation as impressed through the active runtime's tracker; unlike the committed
 * settlement, the tracker returns a list of batch items.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken

internal object PresentationImpressedSettlement :
    (AndroidAdoptionRuntime.Active, AdoptionLifecyclePresentationToken) -> List<AdoptionBatchItem> {
    override fun invoke(
        current: AndroidAdoptionRuntime.Active,
        token: AdoptionLifecyclePresentationToken,
    ): List<AdoptionBatchItem> = current.tracker.presentationImpressed(token)
}
