/*
 * Identity token that the ticket constructor requires as its issuer.
 */
package ai.prileno.keyboard.app

internal object AndroidMembershipPaymentReconciliationTicketIssuer
