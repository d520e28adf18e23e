/*
 * Result of the gate's tryStart: begun, blocked by a payment, or already tried.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipPaymentReconciliationGateStart {
    Started,
    PaymentInFlight,
    AlreadyAttempted
}
