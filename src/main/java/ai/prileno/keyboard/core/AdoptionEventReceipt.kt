/*
 * Acknowledges one event by its position and id, rejecting negative indexes and passing eventId
 * through requireWireId.
 */
package ai.prileno.keyboard.core

data class AdoptionEventReceipt(
    val index: Int,
    val eventId: String,
    val disposition: AdoptionReceiptDisposition,
    val reason: String?
) {
    init {
        require(index >= 0)
        requireWireId(eventId, "eventId")
    }
}
