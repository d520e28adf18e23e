/*
 * Immutable health state for one delivery scope; the defaults describe an unobserved, idle scope
 * with all counts at zero.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionHealthSnapshot(
    val capture: AdoptionCaptureHealth = AdoptionCaptureHealth.Unobserved,
    val delivery: AdoptionDeliveryHealth = AdoptionDeliveryHealth.Idle,
    val reason: AdoptionHealthReason = AdoptionHealthReason.None,
    val pendingCount: Int = 0,
    val retryScheduledCount: Int = 0,
    val rejectedCount: Int = 0
) {
    /**
     * A negative count throws IllegalArgumentException, including when the monitor builds a
     * snapshot through copy().
     */
    init {
        require(pendingCount >= 0)
        require(retryScheduledCount >= 0)
        require(rejectedCount >= 0)
    }

    /**
     * Keeps this key order in the output; enum fields are reported by their wire values, counts as
     * integers.
     */
    fun diagnosticFields(): Map<String, Any> = linkedMapOf(
        "capture" to capture.wireValue,
        "delivery" to delivery.wireValue,
        "reason" to reason.wireValue,
        "pending_count" to pendingCount,
        "retry_scheduled_count" to retryScheduledCount,
        "rejected_count" to rejectedCount
    )
}
