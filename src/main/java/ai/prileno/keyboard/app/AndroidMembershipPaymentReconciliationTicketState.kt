/*
 * Ticket lifecycle: Reserved, then Consuming and Finished, or Abandoned.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipPaymentReconciliationTicketState {
    Reserved,
    Consuming,
    Finished,
    Abandoned,
}
