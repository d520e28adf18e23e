/*
 * Immutable outbox record: a batch item plus sequence, delivery scope and retry fields.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem

internal data class AdoptionOutboxEntry(
    val sequence: Long,
    val deliveryScope: AdoptionDeliveryScope,
    val item: AdoptionBatchItem,
    val attemptCount: Int,
    val nextAttemptAtMs: Long,
    val lastError: String?,
) {
    /**
     * Computed from item on each read and never stored.
     */
    val eventId: String
        get() = item.eventId
}
