package ai.prileno.keyboard.app.adoption

/**
 * Outcome of an adoption drain schedule request, carrying the resulting scheduler snapshot.
 */
sealed interface AdoptionDrainScheduleRequestResult {

    /**
     * Each variant carries the scheduler snapshot, so the state is available on every outcome, not
     * just Scheduled.
     */
    data class Scheduled(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainScheduleRequestResult

    data class AlreadyEarlier(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainScheduleRequestResult

    data class StaleGeneration(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainScheduleRequestResult

    data class ContentionLimitReached(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainScheduleRequestResult
}
