/*
 * Holds one subscription entry from the membership payload's subscriptions array;
 * currentPeriodEndAt is null when the payload gives JSON null.
 */
package ai.prileno.keyboard.core

data class CreditMembershipSubscription(
    val productID: String,
    val billingPeriod: String,
    val state: String,
    val currentPeriodEndAt: String?,
)
