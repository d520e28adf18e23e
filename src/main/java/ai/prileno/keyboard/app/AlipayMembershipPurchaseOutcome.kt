/*
 * Result of a membership purchase: its category, a message and optional credits.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.CreditSummary

data class AlipayMembershipPurchaseOutcome(
    val category: AlipayMembershipPurchaseCategory,
    val message: String,
    val credits: CreditSummary? = null,
)
