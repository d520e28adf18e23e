/*
 * Wraps a one-item presentation event in the list-returning signature that
 * PresentationImpressedSettlement also has.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken

internal class AppendHelpPresentationEvent(
    private val event: (AndroidAdoptionRuntime.Active, AdoptionLifecyclePresentationToken) -> AdoptionBatchItem,
) : (AndroidAdoptionRuntime.Active, AdoptionLifecyclePresentationToken) -> List<AdoptionBatchItem> {
    /**
     * Always yields exactly one item: the wrapped event's output for the same runtime and token.
     */
    override fun invoke(
        current: AndroidAdoptionRuntime.Active,
        token: AdoptionLifecyclePresentationToken,
    ): List<AdoptionBatchItem> = listOf(event(current, token))
}
