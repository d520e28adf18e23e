/*
 * Storage contract for the drain schedule. Activation, arming and expediting are checked against
 * an expected storage generation and schedule epoch. A claim turns a work token into a lease.
 * Authorizing an HTTP attempt, reconciling, parking, deferring and releasing each take that lease
 * and the caller's current time.
 */
package ai.prileno.keyboard.app.adoption

interface AdoptionDrainScheduleRepository {
    fun readScheduleSnapshot(): AdoptionDrainScheduleSnapshot

    fun activateScope(
        scope: AdoptionDeliveryScope,
        expectedStorageGeneration: String,
        expectedScheduleEpoch: Long,
        nowMs: Long,
    ): AdoptionDrainActivationResult

    fun claim(
        token: AdoptionDrainWorkToken,
        nowMs: Long,
    ): AdoptionDrainClaimResult

    fun authorizeHttpAttempt(
        lease: AdoptionDrainLease,
        nowMs: Long,
    ): AdoptionDrainHttpAttemptResult

    /**
     * The settlement defaults to null, so callers with no HTTP attempt to settle can leave it out.
     */
    fun reconcileAfterRun(
        lease: AdoptionDrainLease,
        nowMs: Long,
        httpAttemptSettlement: AdoptionDrainHttpAttemptSettlement? = null,
    ): AdoptionDrainReconcileResult

    fun parkAfterRun(
        lease: AdoptionDrainLease,
        nowMs: Long,
        httpAttemptSettlement: AdoptionDrainHttpAttemptSettlement? = null,
    ): AdoptionDrainParkResult

    fun deferAfterNoNetwork(
        lease: AdoptionDrainLease,
        nowMs: Long,
    ): AdoptionDrainOfflineResult

    fun armEarlier(
        expectedStorageGeneration: String,
        expectedScheduleEpoch: Long,
        dueAtMs: Long,
    ): AdoptionDrainArmResult

    /**
     * The default never expedites: it ignores its arguments, reads a fresh snapshot and returns
     * Blocked with NoPendingRows.
     */
    fun expediteScope(
        scope: AdoptionDeliveryScope,
        expectedStorageGeneration: String,
        expectedScheduleEpoch: Long,
        networkEvidence: AdoptionNetworkEvidence,
        nowMs: Long,
    ): AdoptionDrainExpediteResult =
        AdoptionDrainExpediteResult.Blocked(
            snapshot = readScheduleSnapshot(),
            reason = AdoptionDrainExpediteBlockedReason.NoPendingRows,
        )

    /**
     * Unlike the other lease calls, this returns no result for the caller to branch on.
     */
    fun releaseAfterUnexpectedFailure(
        lease: AdoptionDrainLease,
        nowMs: Long,
    )
}
