/*
 * Groups membership access and lifetime states, an auto-renew flag and the subscriptions.
 */
package ai.prileno.keyboard.core

data class CreditMembership(
  val accessState: String,
  val lifetimeState: String,
  val hasAnyAutoRenewingSubscription: Boolean,
  val subscriptions: List<CreditMembershipSubscription>,
)
