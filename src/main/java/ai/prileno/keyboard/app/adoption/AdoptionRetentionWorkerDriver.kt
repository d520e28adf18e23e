/*
 * Runs retention maintenance for a token from queued work and turns the result into follow-up
 * scheduling. A stale token triggers a repair. A run that is not yet due re-enqueues its snapshot.
 * A completed prune may queue drain work and the next retention run.
 */
package ai.prileno.keyboard.app.adoption

class AdoptionRetentionWorkerDriver(
    private val repository: AdoptionRetentionScheduleRepository,
    private val scheduler: AdoptionRetentionScheduler,
    private val drainScheduler: AdoptionDrainScheduler? = null,
    private val nowMs: () -> Long,
) {
    fun run(token: AdoptionRetentionWorkToken): AdoptionRetentionWorkerDecision {
        return try {
            when (val result = repository.runRetentionMaintenance(token, nowMs())) {
                is AdoptionRetentionRunResult.Stale -> {
                    scheduler.repairAfterStaleWorker()
                    AdoptionRetentionWorkerDecision.Success
                }
                is AdoptionRetentionRunResult.NotDue -> {
                    scheduler.enqueueAfterWorkerCompletion(result.snapshot)
                    AdoptionRetentionWorkerDecision.Success
                }
                is AdoptionRetentionRunResult.Completed -> {
                    // Drain work is queued only when a permit with a due time exists and a drain
                    // scheduler was given.
                    result.prune.drainPermit
                        ?.takeIf { it.earliestDueAtMs != null }
                        ?.let { permit -> drainScheduler?.enqueueAfterAuthorityReconcile(permit) }
                    result.prune.retentionSnapshot
                        .takeIf { it.earliestExpiryAtMs != null }
                        ?.let(scheduler::enqueueAfterWorkerCompletion)
                    AdoptionRetentionWorkerDecision.Success
                }
            }
        } catch (e: Exception) {
            AdoptionRetentionWorkerDecision.Retry
        }
    }
}
