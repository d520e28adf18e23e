/*
 * Process-wide gate that keeps membership payments and marker reconciliation from running at the
 * same time, with all state guarded by one lock. A payment holds the single active slot from
 * tryStartPayment until paymentFinished is called with the same marker ID. While that slot is
 * held, tryStart and state report PaymentInFlight. A marker's reconciliation runs from tryStart to
 * finish, and its ID stays recorded after finish.
 */
package ai.prileno.keyboard.app

internal object AndroidMembershipPaymentReconciliationGate {
    /**
     * One monitor guards all three fields, so each check-then-update is atomic.
     */
    private val lock = Any()
    private val attemptedMarkerIDs = linkedSetOf<String>()
    private val inFlightMarkerIDs = linkedSetOf<String>()
    private var activePaymentMarker: AndroidMembershipPaymentReconciliationMarker? = null

    fun tryStartPayment(marker: AndroidMembershipPaymentReconciliationMarker): Boolean = synchronized(lock) {
        // A second payment is refused rather than replacing the first.
        if (activePaymentMarker != null) return@synchronized false
        activePaymentMarker = marker
        true
    }

    fun activePayment(): AndroidMembershipPaymentReconciliationMarker? = synchronized(lock) {
        activePaymentMarker
    }

    fun hasActivePayment(): Boolean = synchronized(lock) {
        activePaymentMarker != null
    }

    fun paymentFinished(marker: AndroidMembershipPaymentReconciliationMarker) {
        synchronized(lock) {
            // Matches by ID only, so a finish for another marker leaves the active one in place.
            if (activePaymentMarker?.markerID == marker.markerID) {
                activePaymentMarker = null
            }
        }
    }

    // Each marker is reconciled at most once per process; the attempt stays recorded after finish().
    fun tryStart(marker: AndroidMembershipPaymentReconciliationMarker): AndroidMembershipPaymentReconciliationGateStart =
        synchronized(lock) {
            // This is checked before anything is recorded, so a refused attempt can be retried
            // after the payment ends.
            if (activePaymentMarker != null) return@synchronized AndroidMembershipPaymentReconciliationGateStart.PaymentInFlight
            if (marker.markerID in inFlightMarkerIDs || marker.markerID in attemptedMarkerIDs) {
                return@synchronized AndroidMembershipPaymentReconciliationGateStart.AlreadyAttempted
            }
            // Only finish clears the in-flight entry; the attempted entry stays until
            // resetForTest.
            attemptedMarkerIDs += marker.markerID
            inFlightMarkerIDs += marker.markerID
            AndroidMembershipPaymentReconciliationGateStart.Started
        }

    fun state(marker: AndroidMembershipPaymentReconciliationMarker): AndroidMembershipPaymentReconciliationProcessState =
        synchronized(lock) {
            when {
                // Uses the same precedence as tryStart: an active payment hides every marker's own
                // state.
                activePaymentMarker != null -> AndroidMembershipPaymentReconciliationProcessState.PaymentInFlight
                marker.markerID in inFlightMarkerIDs -> AndroidMembershipPaymentReconciliationProcessState.ReconciliationInFlight
                marker.markerID in attemptedMarkerIDs -> AndroidMembershipPaymentReconciliationProcessState.Attempted
                else -> AndroidMembershipPaymentReconciliationProcessState.Unseen
            }
        }

    fun finish(marker: AndroidMembershipPaymentReconciliationMarker) {
        synchronized(lock) {
            inFlightMarkerIDs -= marker.markerID
        }
    }

    fun resetForTest() {
        synchronized(lock) {
            activePaymentMarker = null
            attemptedMarkerIDs.clear()
            inFlightMarkerIDs.clear()
        }
    }
}
