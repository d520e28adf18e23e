/*
 * Single-method contract that drains one batch at a caller-given time and reports how it ended.
 */
package ai.prileno.keyboard.app.adoption

fun interface AdoptionDrainBatchExecutor {
    fun drainOneBatch(
        deliveryScope: AdoptionDeliveryScope,
        nowMs: Long,
    ): AdoptionDrainBatchOutcome
}
