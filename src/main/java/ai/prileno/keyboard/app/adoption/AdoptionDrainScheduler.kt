/*
 * Keeps a persisted drain schedule and a work queue in step. Each request reads a schedule
 * snapshot and tries a compare-and-set in the repository, keyed by storage generation and schedule
 * epoch. When that arms a new schedule, the queued work is replaced with a spec derived from the
 * new snapshot. A Contended result hands back a fresher snapshot for the next attempt, up to
 * maxCasAttempts tries. Every operation runs under schedulingLock, which by default is one object
 * shared by all instances in the process, so a winning update and its queue replacement do not
 * interleave with another scheduler's. Reconcile paths append behind the running worker instead of
 * replacing.
 */
package ai.prileno.keyboard.app.adoption

// Serializes schedule CAS updates with work-queue replacement under a shared monitor.
class AdoptionDrainScheduler(
    private val repository: AdoptionDrainScheduleRepository,
    private val workQueue: AdoptionDrainWorkQueue,
    private val nowMs: () -> Long,
    private val maxCasAttempts: Int = DEFAULT_MAX_CAS_ATTEMPTS,
    private val schedulingLock: Any = processSchedulingLock,
) {
    init {
        // A value of zero would make every retry loop run no attempts and report contention
        // without ever calling the repository.
        require(maxCasAttempts > 0) { "maxCasAttempts must be positive" }
    }

    /**
     * Asks the repository to arm a drain at dueAtMs. An Unchanged answer is reported as
     * AlreadyEarlier and leaves the queue alone. A null expectedStorageGeneration skips every
     * generation guard.
     */
    fun requestDrainAt(
        dueAtMs: Long,
        expectedStorageGeneration: String? = null,
    ): AdoptionDrainScheduleRequestResult = synchronized(schedulingLock) {
        require(dueAtMs >= 0L) { "dueAtMs must not be negative" }

        // Checking the caller's generation before the first attempt keeps a mismatched generation
        // from reaching the repository at all.
        var snapshot = repository.readScheduleSnapshot()
        if (expectedStorageGeneration != null &&
            snapshot.storageGeneration != expectedStorageGeneration
        ) {
            return@synchronized AdoptionDrainScheduleRequestResult.StaleGeneration(snapshot)
        }

        // Each pass sends the current snapshot's generation and epoch as expectations. Only
        // Contended continues the loop, so with the default of 16 there are at most 16 armEarlier
        // calls.
        repeat(maxCasAttempts) {
            when (
                val result = repository.armEarlier(
                    expectedStorageGeneration = snapshot.storageGeneration,
                    expectedScheduleEpoch = snapshot.scheduleEpoch,
                    dueAtMs = dueAtMs,
                )
            ) {
                is AdoptionDrainArmResult.Armed -> {
                    // These checks throw IllegalStateException before the queue is touched if the
                    // armed snapshot breaks its contract. For example, epoch 7 must come back as
                    // 8, with the same generation and exactly dueAtMs.
                    check(result.snapshot.storageGeneration == snapshot.storageGeneration) {
                        "armed schedule changed storage generation"
                    }
                    check(result.snapshot.scheduleEpoch == snapshot.scheduleEpoch + 1L) {
                        "armed schedule must advance exactly one epoch"
                    }
                    check(result.snapshot.earliestDueAtMs == dueAtMs) {
                        "armed schedule must preserve the requested due time"
                    }
                    // Replacing under the lock makes the queued work match the snapshot just won.
                    // nowMs is read here, after the arm, to compute the delay.
                    workQueue.replaceAuthoritative(result.snapshot.toWorkSpec(nowMs()))
                    return@synchronized AdoptionDrainScheduleRequestResult.Scheduled(result.snapshot)
                }
                is AdoptionDrainArmResult.Unchanged -> {
                    return@synchronized AdoptionDrainScheduleRequestResult.AlreadyEarlier(
                        result.snapshot,
                    )
                }
                is AdoptionDrainArmResult.StaleGeneration -> {
                    return@synchronized AdoptionDrainScheduleRequestResult.StaleGeneration(
                        result.snapshot,
                    )
                }
                is AdoptionDrainArmResult.Contended -> {
                    // Adopt the competing writer's snapshot so the next attempt expects its epoch.
                    // The caller's generation is rechecked because that write may have changed it.
                    snapshot = result.snapshot
                    if (expectedStorageGeneration != null &&
                        snapshot.storageGeneration != expectedStorageGeneration
                    ) {
                        return@synchronized AdoptionDrainScheduleRequestResult.StaleGeneration(
                            snapshot,
                        )
                    }
                }
            }
        }
        // Reached only when every attempt was Contended, and carries the last snapshot seen.
        AdoptionDrainScheduleRequestResult.ContentionLimitReached(snapshot)
    }

    /**
     * Uses the same retry loop as requestDrainAt, except that the repository derives the due time
     * from scope and nowMs. Unchanged maps to ActivatedBehindExisting and NothingToActivate is
     * passed on; neither touches the queue.
     */
    fun activateDeliveryScope(
        scope: AdoptionDeliveryScope,
        expectedStorageGeneration: String? = null,
    ): AdoptionDrainActivationRequestResult = synchronized(schedulingLock) {
        var snapshot = repository.readScheduleSnapshot()
        if (expectedStorageGeneration != null &&
            snapshot.storageGeneration != expectedStorageGeneration
        ) {
            return@synchronized AdoptionDrainActivationRequestResult.StaleGeneration(snapshot)
        }

        repeat(maxCasAttempts) {
            when (
                val result = repository.activateScope(
                    scope = scope,
                    expectedStorageGeneration = snapshot.storageGeneration,
                    expectedScheduleEpoch = snapshot.scheduleEpoch,
                    nowMs = nowMs(),
                )
            ) {
                is AdoptionDrainActivationResult.Armed -> {
                    check(result.snapshot.storageGeneration == snapshot.storageGeneration) {
                        "scope activation changed storage generation"
                    }
                    check(result.snapshot.scheduleEpoch == snapshot.scheduleEpoch + 1L) {
                        "armed scope activation must advance exactly one epoch"
                    }
                    // An armed activation must carry a due time, since toWorkSpec cannot build a
                    // spec without one.
                    checkNotNull(result.snapshot.earliestDueAtMs) {
                        "armed scope activation must publish a due time"
                    }
                    // nowMs is sampled once for the repository call and again here, so the two
                    // times can differ slightly; the delay uses the later one.
                    workQueue.replaceAuthoritative(result.snapshot.toWorkSpec(nowMs()))
                    return@synchronized AdoptionDrainActivationRequestResult.Scheduled(
                        result.snapshot,
                    )
                }
                is AdoptionDrainActivationResult.Unchanged -> {
                    return@synchronized AdoptionDrainActivationRequestResult
                        .ActivatedBehindExisting(result.snapshot)
                }
                is AdoptionDrainActivationResult.NothingToActivate -> {
                    return@synchronized AdoptionDrainActivationRequestResult.NothingToActivate(
                        result.snapshot,
                    )
                }
                is AdoptionDrainActivationResult.StaleGeneration -> {
                    return@synchronized AdoptionDrainActivationRequestResult.StaleGeneration(
                        result.snapshot,
                    )
                }
                is AdoptionDrainActivationResult.Contended -> {
                    snapshot = result.snapshot
                    if (expectedStorageGeneration != null &&
                        snapshot.storageGeneration != expectedStorageGeneration
                    ) {
                        return@synchronized AdoptionDrainActivationRequestResult.StaleGeneration(
                            snapshot,
                        )
                    }
                }
            }
        }
        AdoptionDrainActivationRequestResult.ContentionLimitReached(snapshot)
    }

    /**
     * Unlike the other requests, the repository returns this method's own result type, so Armed
     * and every other non-Contended outcome are returned as they are. Running out of attempts
     * yields Contended with the last snapshot rather than a separate limit result.
     */
    fun requestExpedite(
        scope: AdoptionDeliveryScope,
        networkEvidence: AdoptionNetworkEvidence,
        expectedStorageGeneration: String? = null,
    ): AdoptionDrainExpediteResult = synchronized(schedulingLock) {
        var snapshot = repository.readScheduleSnapshot()
        if (expectedStorageGeneration != null &&
            snapshot.storageGeneration != expectedStorageGeneration
        ) {
            return@synchronized AdoptionDrainExpediteResult.StaleGeneration(snapshot)
        }

        repeat(maxCasAttempts) {
            when (
                val result = repository.expediteScope(
                    scope = scope,
                    expectedStorageGeneration = snapshot.storageGeneration,
                    expectedScheduleEpoch = snapshot.scheduleEpoch,
                    networkEvidence = networkEvidence,
                    nowMs = nowMs(),
                )
            ) {
                is AdoptionDrainExpediteResult.Armed -> {
                    // These are the same post-conditions as in the other armed branches, but
                    // without messages.
                    check(result.snapshot.storageGeneration == snapshot.storageGeneration)
                    check(result.snapshot.scheduleEpoch == snapshot.scheduleEpoch + 1L)
                    checkNotNull(result.snapshot.earliestDueAtMs)
                    workQueue.replaceAuthoritative(result.snapshot.toWorkSpec(nowMs()))
                    return@synchronized result
                }
                is AdoptionDrainExpediteResult.Contended -> {
                    snapshot = result.snapshot
                    if (expectedStorageGeneration != null &&
                        snapshot.storageGeneration != expectedStorageGeneration
                    ) {
                        return@synchronized AdoptionDrainExpediteResult.StaleGeneration(
                            snapshot,
                        )
                    }
                }
                else -> return@synchronized result
            }
        }
        AdoptionDrainExpediteResult.Contended(snapshot)
    }

    /**
     * Dispatches a snapshot published elsewhere only if it still equals the stored one; a permit
     * that no longer matches storage is reported Stale and not queued. A permit without a due time
     * is Idle, and the repository is not read.
     */
    fun enqueuePublishedPermit(
        permit: AdoptionDrainScheduleSnapshot,
    ): AdoptionDrainPermitDispatchResult = synchronized(schedulingLock) {
        when {
            permit.earliestDueAtMs == null -> AdoptionDrainPermitDispatchResult.Idle
            repository.readScheduleSnapshot() != permit ->
                AdoptionDrainPermitDispatchResult.Stale
            else -> {
                workQueue.replaceAuthoritative(permit.toWorkSpec(nowMs()))
                AdoptionDrainPermitDispatchResult.Enqueued
            }
        }
    }

    // Re-reads the stored schedule and, if one is armed, republishes it to the work queue.
    fun restoreAuthoritativeSchedule(): AdoptionDrainScheduleSnapshot = synchronized(schedulingLock) {
        val snapshot = repository.readScheduleSnapshot()
        // An idle snapshot leaves the queue as it is, and the snapshot is returned either way.
        snapshot.earliestDueAtMs?.let {
            workQueue.replaceAuthoritative(snapshot.toWorkSpec(nowMs()))
        }
        snapshot
    }

    // Appends behind the running worker instead of replacing queued work.
    internal fun enqueueAfterReconcile(snapshot: AdoptionDrainScheduleSnapshot) {
        synchronized(schedulingLock) {
            // An idle snapshot is rejected here with IllegalStateException, before anything is
            // appended.
            if (snapshot.earliestDueAtMs == null) {
                error("cannot enqueue an idle reconciliation")
            }
            workQueue.appendAfterWorkerCompletion(
                snapshot.toWorkSpec(nowMs()),
            )
        }
    }

    /**
     * Behaves exactly like enqueueAfterReconcile, including taking the lock there.
     */
    internal fun enqueueAfterAuthorityReconcile(snapshot: AdoptionDrainScheduleSnapshot) {
        enqueueAfterReconcile(snapshot)
    }

    /**
     * The delay is the due time minus enqueuedAtMs, clamped at zero. For example, due 15000 at
     * 12000 gives 3000, while due 10000 at 12500 gives 0 rather than a negative delay. The network
     * constraint stays at its NotRequired default.
     */
    private fun AdoptionDrainScheduleSnapshot.toWorkSpec(
        enqueuedAtMs: Long,
    ): AdoptionDrainWorkSpec {
        require(enqueuedAtMs >= 0L) { "enqueuedAtMs must not be negative" }
        val dueAtMs = checkNotNull(earliestDueAtMs) { "cannot enqueue an idle schedule" }
        return AdoptionDrainWorkSpec(
            token = token(),
            initialDelayMs = (dueAtMs - enqueuedAtMs).coerceAtLeast(0L),
        )
    }

    companion object {
        private const val DEFAULT_MAX_CAS_ATTEMPTS = 16
        // Shared by all scheduler instances in this process.
        private val processSchedulingLock = Any()
    }
}

private const val MAX_OPAQUE_IDENTIFIER_LENGTH = 200

/**
 * Throws IllegalArgumentException naming the field for a blank value, a value over 200 characters,
 * or one with any ISO control character such as a tab.
 */
internal fun requireValidOpaqueIdentifier(name: String, value: String) {
    require(value.isNotBlank()) { "$name must not be blank" }
    require(value.length <= MAX_OPAQUE_IDENTIFIER_LENGTH) { "$name is too long" }
    require(value.none(Character::isISOControl)) { "$name contains control characters" }
}
