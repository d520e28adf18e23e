package ai.prileno.keyboard.app.adoption

/**
 * Snapshot of the adoption drain scheduler for one storage generation.
 *
 * @property earliestDueAtMs earliest due time in milliseconds, or null
 * when no due time is pending.
 */
data class AdoptionDrainScheduleSnapshot(
    val storageGeneration: String,
    val scheduleEpoch: Long,
    val earliestDueAtMs: Long?,
) {
    /**
     * Runs on every construction, copy() included, so no snapshot ever holds a negative epoch or
     * due time.
     */
    init {
        requireValidOpaqueIdentifier("storageGeneration", storageGeneration)
        require(scheduleEpoch >= 0) { "scheduleEpoch must not be negative" }
        earliestDueAtMs?.let { require(it >= 0) { "earliestDueAtMs must not be negative" } }
    }

    /**
     * The token omits earliestDueAtMs.
     */
    fun token(): AdoptionDrainWorkToken = AdoptionDrainWorkToken(storageGeneration, scheduleEpoch)
}
