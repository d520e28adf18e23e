/*
 * Holds a drain lease's identity and scope, and rejects invalid identifiers or a negative epoch
 * when it is built.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionDrainLease internal constructor(
    val storageGeneration: String,
    val scheduleEpoch: Long,
    val leaseId: String,
    val deliveryScope: AdoptionDeliveryScope,
) {
    init {
        requireValidOpaqueIdentifier("storageGeneration", storageGeneration)
        // Zero is accepted; any negative epoch throws IllegalArgumentException.
        require(scheduleEpoch >= 0) { "scheduleEpoch must not be negative" }
        requireValidOpaqueIdentifier("leaseId", leaseId)
    }
}
