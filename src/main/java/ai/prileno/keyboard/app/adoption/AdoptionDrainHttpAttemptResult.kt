package ai.prileno.keyboard.app.adoption

/**
 * Outcome of asking to authorize one HTTP attempt.
 */
sealed interface AdoptionDrainHttpAttemptResult {
    /**
     * Only Authorized yields a permit; the other outcomes carry a snapshot instead.
     */
    data class Authorized(val permit: AdoptionDrainHttpAttemptPermit) : AdoptionDrainHttpAttemptResult

    /** The attempt was deferred until [nextDueAtMs]. */
    data class BudgetDeferred(
        val snapshot: AdoptionDrainScheduleSnapshot,
        val nextDueAtMs: Long,
    ) : AdoptionDrainHttpAttemptResult

    data class Stale(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainHttpAttemptResult
}
