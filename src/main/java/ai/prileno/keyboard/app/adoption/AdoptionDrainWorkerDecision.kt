package ai.prileno.keyboard.app.adoption

/** The exhaustive ListenableWorker plan; the Android adapter is a non-interpreting
 *  translation. */
enum class AdoptionDrainWorkerDecision {
    /**
     * Success also ends stale, idle and rescheduled runs; follow-up work is enqueued separately.
     */
    Success,
    Retry,
}
