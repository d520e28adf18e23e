/*
 * Keeps the latest health snapshot for each delivery scope in memory, updated by one method per
 * capture or delivery event. Each update reads the scope's current snapshot, or a default one when
 * the scope has no entry, and stores a copy, so fields the update does not name carry over. Every
 * method is synchronized on the monitor, so two read-modify-write updates never interleave. Retry
 * and rejection counts add up across calls; deliveryIdle zeroes the retry count, but no method
 * here lowers rejectedCount.
 */
package ai.prileno.keyboard.app.adoption

class AdoptionHealthMonitor {
    /**
     * Insertion-ordered map; a scope gets its entry on its first update, and no method removes
     * entries.
     */
    private val currentByScope = linkedMapOf<AdoptionDeliveryScope, AdoptionHealthSnapshot>()

    @Synchronized
    fun snapshot(scope: AdoptionDeliveryScope): AdoptionHealthSnapshot =
        currentByScope[scope] ?: AdoptionHealthSnapshot()

    @Synchronized
    fun captureNotEnqueued(
        scope: AdoptionDeliveryScope,
        reason: AdoptionHealthReason,
        pendingCount: Int
    ) {
        // Only these two reasons are accepted; any other reason throws IllegalArgumentException
        // before any state changes.
        require(
            reason == AdoptionHealthReason.AuthenticationMissing ||
                reason == AdoptionHealthReason.StorageFailure
        )
        // A scope with no entry yet starts from the default snapshot.
        val previous = snapshot(scope)
        // Delivery drops to Idle only when nothing is pending; for example, RetryScheduled with 3
        // pending stays RetryScheduled.
        currentByScope[scope] = previous.copy(
            capture = AdoptionCaptureHealth.NotEnqueued,
            delivery = if (pendingCount == 0) AdoptionDeliveryHealth.Idle else previous.delivery,
            reason = reason,
            pendingCount = pendingCount
        )
    }

    @Synchronized
    fun captured(scope: AdoptionDeliveryScope, pendingCount: Int) {
        require(pendingCount >= 1)
        currentByScope[scope] = snapshot(scope).copy(
            capture = AdoptionCaptureHealth.Queued,
            delivery = AdoptionDeliveryHealth.Queued,
            reason = AdoptionHealthReason.None,
            pendingCount = pendingCount
        )
    }

    @Synchronized
    fun deliveryIdle(scope: AdoptionDeliveryScope) {
        // Clears pending and retry counts, but keeps rejectedCount and the capture state.
        currentByScope[scope] = snapshot(scope).copy(
            delivery = AdoptionDeliveryHealth.Idle,
            reason = AdoptionHealthReason.None,
            pendingCount = 0,
            retryScheduledCount = 0
        )
    }

    @Synchronized
    fun retryScheduled(
        scope: AdoptionDeliveryScope,
        pendingCount: Int,
        count: Int
    ) {
        require(pendingCount >= 1)
        require(count >= 1)
        val previous = snapshot(scope)
        // The new count is added to the stored total: 2 earlier plus count 3 gives
        // retryScheduledCount 5.
        currentByScope[scope] = previous.copy(
            delivery = AdoptionDeliveryHealth.RetryScheduled,
            reason = AdoptionHealthReason.RetryableDeliveryFailure,
            pendingCount = pendingCount,
            retryScheduledCount = previous.retryScheduledCount + count
        )
    }

    @Synchronized
    fun rejected(
        scope: AdoptionDeliveryScope,
        pendingCount: Int,
        count: Int
    ) {
        // pendingCount is not checked here, so zero pending is allowed, unlike retryScheduled; a
        // negative value still fails in the snapshot's init.
        require(count >= 1)
        val previous = snapshot(scope)
        currentByScope[scope] = previous.copy(
            delivery = AdoptionDeliveryHealth.Rejected,
            reason = AdoptionHealthReason.PermanentRejection,
            pendingCount = pendingCount,
            rejectedCount = previous.rejectedCount + count
        )
    }

    @Synchronized
    fun scopeMismatch(scope: AdoptionDeliveryScope, pendingCount: Int) {
        require(pendingCount >= 1)
        currentByScope[scope] = snapshot(scope).copy(
            delivery = AdoptionDeliveryHealth.ScopeMismatch,
            reason = AdoptionHealthReason.ScopeMismatch,
            pendingCount = pendingCount
        )
    }
}
