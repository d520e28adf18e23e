/*
 * Per-marker answer from the gate's state, whose checks run in declaration order.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipPaymentReconciliationProcessState {
    PaymentInFlight,
    ReconciliationInFlight,
    Attempted,
    Unseen
}
