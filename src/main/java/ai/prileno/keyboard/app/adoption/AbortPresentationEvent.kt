/*
 * Builds the batch item that aborts a preview presentation by passing the token to the active
 * runtime's tracker.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken

internal object AbortPresentationEvent :
    (AndroidAdoptionRuntime.Active, AdoptionLifecyclePresentationToken) -> AdoptionBatchItem {
    /**
     * The reason code is fixed at preview_acted for every token.
     */
    override fun invoke(
        current: AndroidAdoptionRuntime.Active,
        token: AdoptionLifecyclePresentationToken,
    ): AdoptionBatchItem = current.tracker.abortPreviewPresentation(
        token,
        "preview_acted",
    )
}
