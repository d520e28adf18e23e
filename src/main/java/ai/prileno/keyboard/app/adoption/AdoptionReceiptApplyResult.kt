/*
 * Holds the counts of outbox entries acknowledged and dead-lettered when receipts are applied.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionReceiptApplyResult(
    val acknowledged: Int,
    val deadLettered: Int,
)
