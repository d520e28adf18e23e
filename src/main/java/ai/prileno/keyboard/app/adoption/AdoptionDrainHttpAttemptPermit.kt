package ai.prileno.keyboard.app.adoption

/**
 * Permit for one HTTP attempt under a drain [lease]; [attemptSequence] must be positive.
 */
data class AdoptionDrainHttpAttemptPermit(
    val lease: AdoptionDrainLease,
    val attemptSequence: Long,
) {
    init {
        // require throws IllegalArgumentException for zero or negative sequences.
        require(attemptSequence > 0L) { "attemptSequence must be positive" }
    }
}
