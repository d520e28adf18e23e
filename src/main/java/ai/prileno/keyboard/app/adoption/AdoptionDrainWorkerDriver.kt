/*
 * Runs one drain pass for a work token and turns every branch into Success or Retry for the
 * WorkManager adapter. The repository first claims a lease, which yields a Claimed result or an
 * early exit. Network evidence then decides between an offline deferral and an HTTP authorization
 * that must return a permit for the same lease. One batch is drained, and the lease is reconciled
 * or parked, with the permit released or kept. Any new snapshot is handed to the scheduler. If the
 * classifier, the deferral, the authorization or the batch throws, the lease is released on a
 * best-effort basis and the result is Retry.
 */
package ai.prileno.keyboard.app.adoption

/**
 * If no classifier is passed, the default always reports InternetValidated, so the offline branch
 * is reached only with an injected classifier.
 */
class AdoptionDrainWorkerDriver(
    private val repository: AdoptionDrainScheduleRepository,
    private val batchExecutor: AdoptionDrainBatchExecutor,
    private val scheduler: AdoptionDrainScheduler,
    private val nowMs: () -> Long,
    private val networkClassifier: AdoptionDrainNetworkClassifier =
        AdoptionDrainNetworkClassifier { AdoptionNetworkEvidence.InternetValidated },
) {

    fun run(token: AdoptionDrainWorkToken): AdoptionDrainWorkerDecision {
        // This timestamp is read once and passed to both claim and drainOneBatch. Every later
        // repository call reads a fresh nowMs(), so those calls can see a later time than the
        // batch did.
        val andObservedAt = nowMs()
        // Stale and Idle end the run as Success because there is nothing to retry. NotDue and Busy
        // return Retry so WorkManager backs off and tries again.
        val claimed = when (val claim = repository.claim(token, andObservedAt)) {
            is AdoptionDrainClaimResult.Stale,
            is AdoptionDrainClaimResult.Idle -> return AdoptionDrainWorkerDecision.Success

            is AdoptionDrainClaimResult.NotDue,
            is AdoptionDrainClaimResult.Busy -> return AdoptionDrainWorkerDecision.Retry

            is AdoptionDrainClaimResult.Claimed -> claim
        }

        val networkEvidence = try {
            networkClassifier.classify()
        } catch (_: Exception) {
            // runCatching swallows any failure from the release itself, so the method still
            // returns Retry and never throws from this cleanup.
            runCatching { repository.releaseAfterUnexpectedFailure(claimed.lease, nowMs()) }
            return AdoptionDrainWorkerDecision.Retry
        }
        // Without evidence that HTTP is allowed, the lease is deferred instead. Only a Deferred
        // result produces a snapshot to reschedule.
        if (!AdoptionDrainDeliveryPolicy.mayAttemptHttp(networkEvidence)) {
            val deferred = try {
                repository.deferAfterNoNetwork(claimed.lease, nowMs())
            } catch (_: Exception) {
                runCatching { repository.releaseAfterUnexpectedFailure(claimed.lease, nowMs()) }
                return AdoptionDrainWorkerDecision.Retry
            }
            return when (deferred) {
                is AdoptionDrainOfflineResult.Deferred -> {
                    scheduler.enqueueAfterReconcile(deferred.snapshot)
                    AdoptionDrainWorkerDecision.Success
                }

                is AdoptionDrainOfflineResult.Stale -> AdoptionDrainWorkerDecision.Success
            }
        }
        val authorized = try {
            repository.authorizeHttpAttempt(claimed.lease, nowMs())
        } catch (_: Exception) {
            runCatching { repository.releaseAfterUnexpectedFailure(claimed.lease, nowMs()) }
            return AdoptionDrainWorkerDecision.Retry
        }
        // BudgetDeferred reschedules from its snapshot and returns Success instead of Retry.
        // Waiting out the budget is left to the new schedule, not to WorkManager backoff.
        val attemptPermit = when (authorized) {
            is AdoptionDrainHttpAttemptResult.BudgetDeferred -> {
                scheduler.enqueueAfterReconcile(authorized.snapshot)
                return AdoptionDrainWorkerDecision.Success
            }

            is AdoptionDrainHttpAttemptResult.Stale -> return AdoptionDrainWorkerDecision.Success
            is AdoptionDrainHttpAttemptResult.Authorized -> authorized.permit
        }
        // This check throws IllegalStateException outside any try block, so a mismatched permit
        // escapes run without releasing the lease.
        check(attemptPermit.lease == claimed.lease) {
            "HTTP authority changed the exact drain lease"
        }
        val outcome = try {
            batchExecutor.drainOneBatch(claimed.lease.deliveryScope, andObservedAt)
        } catch (_: Exception) {
            runCatching { repository.releaseAfterUnexpectedFailure(claimed.lease, nowMs()) }
            return AdoptionDrainWorkerDecision.Retry
        }

        // Completed settles with Release(attemptPermit). RetryableFailure below settles with
        // Retain. In both cases, only a Scheduled result enqueues new work.
        if (outcome == AdoptionDrainBatchOutcome.Completed) {
            return when (
                val reconciled = repository.reconcileAfterRun(
                    claimed.lease,
                    nowMs(),
                    AdoptionDrainHttpAttemptSettlement.Release(attemptPermit),
                )
            ) {
                is AdoptionDrainReconcileResult.Scheduled -> {
                    scheduler.enqueueAfterReconcile(reconciled.snapshot)
                    AdoptionDrainWorkerDecision.Success
                }

                is AdoptionDrainReconcileResult.Idle,
                is AdoptionDrainReconcileResult.Stale -> AdoptionDrainWorkerDecision.Success
            }
        }

        if (outcome == AdoptionDrainBatchOutcome.RetryableFailure) {
            return when (
                val reconciled = repository.reconcileAfterRun(
                    claimed.lease,
                    nowMs(),
                    AdoptionDrainHttpAttemptSettlement.Retain(attemptPermit),
                )
            ) {
                is AdoptionDrainReconcileResult.Scheduled -> {
                    scheduler.enqueueAfterReconcile(reconciled.snapshot)
                    AdoptionDrainWorkerDecision.Success
                }

                is AdoptionDrainReconcileResult.Idle,
                is AdoptionDrainReconcileResult.Stale -> AdoptionDrainWorkerDecision.Success
            }
        }

        // Any outcome other than Completed, RetryableFailure or ExpectedParked throws
        // NoWhenBranchMatchedException, again without releasing the lease.
        if (outcome != AdoptionDrainBatchOutcome.ExpectedParked) throw NoWhenBranchMatchedException()
        return when (
            val parked = repository.parkAfterRun(
                claimed.lease,
                nowMs(),
                AdoptionDrainHttpAttemptSettlement.Release(attemptPermit),
            )
        ) {
            is AdoptionDrainParkResult.Parked,
            is AdoptionDrainParkResult.Stale -> AdoptionDrainWorkerDecision.Success
            is AdoptionDrainParkResult.Scheduled -> {
                scheduler.enqueueAfterReconcile(parked.snapshot)
                AdoptionDrainWorkerDecision.Success
            }
        }
    }
}
