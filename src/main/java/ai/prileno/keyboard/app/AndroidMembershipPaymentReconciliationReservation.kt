/*
 * Outcome of reserving a reconciliation: Started carries a ticket, and every other case except
 * None carries the marker it concerns. PaymentInFlight and AlreadyAttempted mirror the gate's
 * tryStart results, but CoolingDown has no counterpart there.
 */
package ai.prileno.keyboard.app

internal sealed interface AndroidMembershipPaymentReconciliationReservation {
    data object None : AndroidMembershipPaymentReconciliationReservation
    data class Started(val ticket: AndroidMembershipPaymentReconciliationTicket) : AndroidMembershipPaymentReconciliationReservation
    data class PaymentInFlight(val marker: AndroidMembershipPaymentReconciliationMarker) : AndroidMembershipPaymentReconciliationReservation
    data class CoolingDown(val marker: AndroidMembershipPaymentReconciliationMarker) : AndroidMembershipPaymentReconciliationReservation
    data class AlreadyAttempted(val marker: AndroidMembershipPaymentReconciliationMarker) : AndroidMembershipPaymentReconciliationReservation
}
