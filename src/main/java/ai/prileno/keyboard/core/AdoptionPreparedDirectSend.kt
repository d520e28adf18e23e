/*
 * Bundles a direct-send token with a list of batch items, and the constructor is internal.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedDirectSend internal constructor(
    val token: AdoptionDirectSendToken,
    val items: List<AdoptionBatchItem>,
)
