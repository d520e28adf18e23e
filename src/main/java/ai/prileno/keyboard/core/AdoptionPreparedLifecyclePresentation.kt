/*
 * Pairs a presentation token with its batch items; module-internal constructor.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedLifecyclePresentation internal constructor(
    val token: AdoptionLifecyclePresentationToken,
    val items: List<AdoptionBatchItem>,
)
