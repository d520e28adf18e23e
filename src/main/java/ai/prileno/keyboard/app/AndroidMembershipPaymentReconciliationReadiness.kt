/*
 * Readiness outcomes that carry no data. Besides the gate's own states, it adds None,
 * RecoveryReady and CoolingDown, and a when over them can be exhaustive.
 */
package ai.prileno.keyboard.app

internal sealed interface AndroidMembershipPaymentReconciliationReadiness {
    data object None : AndroidMembershipPaymentReconciliationReadiness
    data object PaymentInFlight : AndroidMembershipPaymentReconciliationReadiness
    data object RecoveryReady : AndroidMembershipPaymentReconciliationReadiness
    data object ReconciliationInFlight : AndroidMembershipPaymentReconciliationReadiness
    data object CoolingDown : AndroidMembershipPaymentReconciliationReadiness
    data object AlreadyAttempted : AndroidMembershipPaymentReconciliationReadiness
}
