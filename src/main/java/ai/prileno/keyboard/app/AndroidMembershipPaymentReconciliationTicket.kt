/*
 * Single-use handle for one reconciliation marker, guarded by an atomic state. From Reserved the
 * ticket moves either to Consuming and then Finished, or straight to Abandoned. Because both
 * beginConsumption and abandon compare-and-set from Reserved, at most one of them succeeds for a
 * given ticket.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicReference

internal class AndroidMembershipPaymentReconciliationTicket internal constructor(
    internal val marker: AndroidMembershipPaymentReconciliationMarker,
    issuer: Any,
) {
    private val state = AtomicReference(AndroidMembershipPaymentReconciliationTicketState.Reserved)

    init {
        // Tickets may only be created through the issuing function.
        require(issuer === AndroidMembershipPaymentReconciliationTicketIssuer) {
            "payment reconciliation ticket issuer"
        }
    }

    internal fun beginConsumption(): Boolean =
        state.compareAndSet(
            AndroidMembershipPaymentReconciliationTicketState.Reserved,
            AndroidMembershipPaymentReconciliationTicketState.Consuming,
        )

    /**
     * Does nothing unless consumption has begun, so calling it again or after abandon changes
     * nothing.
     */
    internal fun finishConsumption() {
        state.compareAndSet(
            AndroidMembershipPaymentReconciliationTicketState.Consuming,
            AndroidMembershipPaymentReconciliationTicketState.Finished,
        )
    }

    internal fun abandon(): Boolean =
        state.compareAndSet(
            AndroidMembershipPaymentReconciliationTicketState.Reserved,
            AndroidMembershipPaymentReconciliationTicketState.Abandoned,
        )
}
