/*
 * Reconciles a pending payment marker for the current authority by refreshing the whole membership
 * snapshot and clearing the marker only when the refresh matches it. reserveIfPending reads the
 * authority, claims the marker from the store and asks the process-wide gate for a start. Only a
 * Started reservation carries a ticket, and that ticket must then go to consumeReserved or
 * abandon, each of which calls the gate's finish. reconcileIfPending chains reservation and
 * consumption in one call. Failed authority lookups, presence reads, refreshes and completions
 * become result values instead of exceptions.
 */
package ai.prileno.keyboard.app

/**
 * Coordinates the Android payment-reconciliation lifecycle: marker claim,
 * per-process attempt gating, whole-snapshot entitlement refresh, and
 * completion clear.
 */
internal class AndroidMembershipPaymentReconciler(
    private val reconciliationStore: AndroidMembershipPaymentReconciliationStore,
    private val currentAuthority: () -> AndroidMembershipAuthorityContext?,
    private val currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
) {

    /** Marker presence for the current authority; Indeterminate when it cannot be read. */
    fun presenceForCurrentAuthority(): AndroidMembershipPaymentReconciliationPresence {
        // A throwing or null authority lookup and a throwing store read both yield Indeterminate,
        // so callers cannot tell them apart.
        val authority = runCatching(currentAuthority).getOrNull()
            ?: return AndroidMembershipPaymentReconciliationPresence.Indeterminate
        return runCatching {
            reconciliationStore.presenceForAuthority(authority.scope, currentAuthorityProvider)
        }.getOrDefault(AndroidMembershipPaymentReconciliationPresence.Indeterminate)
    }

    /** True unless the current authority is known to have no marker. */
    fun hasPendingForCurrentAuthority(): Boolean {
        // Indeterminate counts as pending, so an unreadable marker makes this return true.
        return presenceForCurrentAuthority() != AndroidMembershipPaymentReconciliationPresence.Absent
    }

    /**
     * Rechecks the current authority, claims an exact marker, and reserves its
     * one per-process attempt while holding the membership persistence lock.
     */
    fun reserveIfPending(
        expectedAuthorityScope: AndroidMembershipAuthorityScope? = null,
    ): AndroidMembershipPaymentReconciliationReservation {
        val authority = runCatching(currentAuthority).getOrNull()
            ?: return AndroidMembershipPaymentReconciliationReservation.None
        // For example, expected scope A with current scope B returns None before the lock is taken
        // or the store is touched.
        if (expectedAuthorityScope != null && authority.scope != expectedAuthorityScope) {
            return AndroidMembershipPaymentReconciliationReservation.None
        }
        // Holding the persistence lock keeps the store claim and the gate check together, so
        // callers that also lock on it cannot interleave between them.
        synchronized(AndroidMembershipPersistence.lock) {
            return when (
                val claim =
                    reconciliationStore.claim(authority.scope, currentAuthorityProvider)
            ) {
                AndroidMembershipPaymentReconciliationClaim.None ->
                    AndroidMembershipPaymentReconciliationReservation.None

                is AndroidMembershipPaymentReconciliationClaim.Waiting ->
                    when (AndroidMembershipPaymentReconciliationGate.state(claim.marker)) {
                        // A marker that exists but was not claimed here is mapped from the gate's
                        // process state alone, and no ticket is issued.
                        AndroidMembershipPaymentReconciliationProcessState.PaymentInFlight ->
                            AndroidMembershipPaymentReconciliationReservation
                                .PaymentInFlight(claim.marker)

                        AndroidMembershipPaymentReconciliationProcessState.Attempted,
                        AndroidMembershipPaymentReconciliationProcessState.ReconciliationInFlight ->
                            AndroidMembershipPaymentReconciliationReservation
                                .AlreadyAttempted(claim.marker)

                        // Unseen means this process has no record of the marker yet, and the
                        // result is CoolingDown rather than a new start.
                        AndroidMembershipPaymentReconciliationProcessState.Unseen ->
                            AndroidMembershipPaymentReconciliationReservation
                                .CoolingDown(claim.marker)
                    }

                is AndroidMembershipPaymentReconciliationClaim.Claimed ->
                    when (
                        AndroidMembershipPaymentReconciliationGate
                            .tryStart(claim.marker)
                    ) {
                        // This is the only branch that issues a ticket, and therefore the only one
                        // that can lead to a refresh.
                        AndroidMembershipPaymentReconciliationGateStart.Started ->
                            AndroidMembershipPaymentReconciliationReservation.Started(
                                issueAndroidMembershipPaymentReconciliationTicket(
                                    claim.marker,
                                ),
                            )

                        AndroidMembershipPaymentReconciliationGateStart.PaymentInFlight ->
                            AndroidMembershipPaymentReconciliationReservation
                                .PaymentInFlight(claim.marker)

                        AndroidMembershipPaymentReconciliationGateStart.AlreadyAttempted ->
                            AndroidMembershipPaymentReconciliationReservation
                                .AlreadyAttempted(claim.marker)
                    }
            }
        }
    }

    /** Consumes a previously reserved ticket and reports its disposition. */
    fun consumeReserved(
        ticket: AndroidMembershipPaymentReconciliationTicket,
        refreshWholeSnapshot: (AndroidMembershipAuthorityContext) -> AndroidMembershipRefreshResult,
    ): AndroidMembershipPaymentReconciliationRun {
        val marker = ticket.marker
        // A ticket that refuses to begin skips both the refresh and the gate finish.
        if (!ticket.beginConsumption()) {
            return AndroidMembershipPaymentReconciliationRun.AlreadyAttempted(marker)
        }

        // The authority is checked again inside runRefresh, because it may have changed since the
        // reservation.
        val refresh = runRefresh(marker, refreshWholeSnapshot)
        // Clearing requires a Ready result, a snapshot scope equal to the marker's scope, and a
        // successful store completion. For example, a Ready snapshot for another scope leaves the
        // marker in place with cleared false, and a throwing completion is also treated as false.
        val cleared = runCatching {
            refresh is AndroidMembershipRefreshResult.Ready &&
                refresh.snapshot.authorityScope == marker.authorityScope &&
                reconciliationStore.complete(marker, currentAuthorityProvider)
        }.getOrDefault(false)
        // The gate is finished whether or not the marker was cleared, and this happens before the
        // ticket finishes consumption.
        AndroidMembershipPaymentReconciliationGate.finish(marker)
        ticket.finishConsumption()
        // The result is Refreshed even when the refresh failed; callers must inspect result and
        // markerCleared.
        return AndroidMembershipPaymentReconciliationRun.Refreshed(
            marker = marker,
            result = refresh,
            markerCleared = cleared,
        )
    }

    /** Releases a pre-dispatch reservation owned by [ticket]. */
    fun abandon(
        ticket: AndroidMembershipPaymentReconciliationTicket,
    ): Boolean {
        // When the ticket refuses the abandon, the gate is left untouched and false is returned.
        if (!ticket.abandon()) {
            return false
        }
        AndroidMembershipPaymentReconciliationGate.finish(ticket.marker)
        return true
    }

    /**
     * Attempts at most one whole-snapshot refresh for a currently pending
     * marker of the current authority. Only a snapshot for the marker's exact
     * authority may clear the marker.
     */
    fun reconcileIfPending(
        refreshWholeSnapshot: (AndroidMembershipAuthorityContext) -> AndroidMembershipRefreshResult,
    ): AndroidMembershipPaymentReconciliationRun {
        // No expected scope is passed, so the marker of whatever authority is current at this
        // moment is used.
        val reservation = reserveIfPending()
        return when (reservation) {
            AndroidMembershipPaymentReconciliationReservation.None ->
                AndroidMembershipPaymentReconciliationRun.None

            is AndroidMembershipPaymentReconciliationReservation.PaymentInFlight ->
                AndroidMembershipPaymentReconciliationRun.PaymentInFlight(reservation.marker)

            is AndroidMembershipPaymentReconciliationReservation.AlreadyAttempted ->
                AndroidMembershipPaymentReconciliationRun.AlreadyAttempted(reservation.marker)

            is AndroidMembershipPaymentReconciliationReservation.CoolingDown ->
                AndroidMembershipPaymentReconciliationRun.CoolingDown(reservation.marker)

            is AndroidMembershipPaymentReconciliationReservation.Started ->
                consumeReserved(reservation.ticket, refreshWholeSnapshot)
        }
    }

    /**
     * The return value never throws. AuthorityChanged and Unavailable both stop the marker from
     * being cleared in consumeReserved.
     */
    private fun runRefresh(
        marker: AndroidMembershipPaymentReconciliationMarker,
        refreshWholeSnapshot: (AndroidMembershipAuthorityContext) -> AndroidMembershipRefreshResult,
    ): AndroidMembershipRefreshResult {
        // An authority that is unreadable or absent at refresh time yields AuthorityChanged
        // without calling the refresh callback.
        val refreshAuthority = runCatching(currentAuthority).getOrNull()
            ?: return AndroidMembershipRefreshResult.AuthorityChanged
        // For example, a marker armed under scope A while the current scope is now B is not
        // refreshed at all.
        if (refreshAuthority.scope != marker.authorityScope) {
            return AndroidMembershipRefreshResult.AuthorityChanged
        }
        // Any exception from the callback becomes Unavailable.
        return runCatching { refreshWholeSnapshot(refreshAuthority) }
            .getOrDefault(AndroidMembershipRefreshResult.Unavailable)
    }
}
