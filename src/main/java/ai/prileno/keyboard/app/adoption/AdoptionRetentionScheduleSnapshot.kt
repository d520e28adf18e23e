/*
 * Holds one validated reading of the retention schedule; a null earliestExpiryAtMs means no
 * retention work is due.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionRetentionScheduleSnapshot(
    val storageGeneration: String,
    val scheduleEpoch: Long,
    val earliestExpiryAtMs: Long?,
) {
    init {
        requireRetentionIdentifier("storageGeneration", storageGeneration)
        require(scheduleEpoch >= 0L) { "scheduleEpoch must not be negative" }
        earliestExpiryAtMs?.let { require(it >= 0L) { "earliestExpiryAtMs must not be negative" } }
    }

    /**
     * The token omits the expiry time.
     */
    fun token(): AdoptionRetentionWorkToken =
        AdoptionRetentionWorkToken(storageGeneration, scheduleEpoch)
}
