/*
 * Keeps the work queue in step with the schedule stored in the repository. Every entry point runs
 * under one lock, which is shared by all instances in the process unless another lock is passed
 * in. Published permits and restores read the repository, then either cancel queued work or
 * replace it. Worker callbacks append work instead. Two remembered tokens keep the same schedule
 * from being enqueued twice.
 */
package ai.prileno.keyboard.app.adoption

class AdoptionRetentionScheduler(
    private val repository: AdoptionRetentionScheduleRepository,
    private val workQueue: AdoptionRetentionWorkQueue,
    private val nowMs: () -> Long,
    private val schedulingLock: Any = processSchedulingLock,
) {
    /**
     * Token of the last work put on the queue by any path. It is cleared on cancel, so a later
     * repair will enqueue again.
     */
    private var lastEnqueuedToken: AdoptionRetentionWorkToken? = null
    /**
     * Only enqueueAfterWorkerCompletion reads or sets this. A repeated completion for the same
     * token is therefore skipped, even if a repair enqueued that token in between.
     */
    private var lastCompletionEnqueuedToken: AdoptionRetentionWorkToken? = null

    fun enqueuePublishedPermit(permit: AdoptionRetentionScheduleSnapshot): AdoptionRetentionPermitDispatchResult =
        synchronized(schedulingLock) {
            val current = repository.readRetentionScheduleSnapshot()
            // A permit that differs from the stored snapshot in any field is dropped without
            // touching the queue.
            if (current != permit) return@synchronized AdoptionRetentionPermitDispatchResult.Stale
            if (current.earliestExpiryAtMs == null) {
                workQueue.cancelAuthoritative()
                lastEnqueuedToken = null
                return@synchronized AdoptionRetentionPermitDispatchResult.Cancelled
            }
            workQueue.replaceAfterMutation(current.toWorkSpec(nowMs()))
            lastEnqueuedToken = current.token()
            return@synchronized AdoptionRetentionPermitDispatchResult.Enqueued
        }

    fun restoreAuthoritativeSchedule(): AdoptionRetentionScheduleSnapshot =
        synchronized(schedulingLock) {
            val current = repository.readRetentionScheduleSnapshot()
            if (current.earliestExpiryAtMs == null) {
                workQueue.cancelAuthoritative()
                lastEnqueuedToken = null
            } else {
                workQueue.replaceAfterMutation(current.toWorkSpec(nowMs()))
                lastEnqueuedToken = current.token()
            }
            current
        }

    internal fun enqueueAfterWorkerCompletion(snapshot: AdoptionRetentionScheduleSnapshot) {
        synchronized(schedulingLock) {
            check(snapshot.earliestExpiryAtMs != null) { "cannot enqueue an idle retention schedule" }
            if (snapshot.token() != lastCompletionEnqueuedToken) {
                workQueue.appendAfterWorkerCompletion(snapshot.toWorkSpec(nowMs()))
                lastEnqueuedToken = snapshot.token()
                lastCompletionEnqueuedToken = snapshot.token()
            }
        }
    }

    internal fun repairAfterStaleWorker() {
        synchronized(schedulingLock) {
            val current = repository.readRetentionScheduleSnapshot()
            if (current.earliestExpiryAtMs != null && current.token() != lastEnqueuedToken) {
                workQueue.appendAfterWorkerCompletion(current.toWorkSpec(nowMs()))
                lastEnqueuedToken = current.token()
            }
        }
    }

    private fun AdoptionRetentionScheduleSnapshot.toWorkSpec(enqueuedAtMs: Long): AdoptionRetentionWorkSpec {
        require(enqueuedAtMs >= 0L) { "enqueuedAtMs must not be negative" }
        val expiryAtMs = checkNotNull(earliestExpiryAtMs) { "cannot enqueue an idle retention schedule" }
        return AdoptionRetentionWorkSpec(
            token = token(),
            initialDelayMs = maxOf(0L, expiryAtMs - enqueuedAtMs),
        )
    }

    private companion object {
        val processSchedulingLock: Any = Any()
    }
}
