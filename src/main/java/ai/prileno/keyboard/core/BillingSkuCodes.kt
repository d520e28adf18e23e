/*
 * Holds the Plus pass SKU codes, one each for the weekly, monthly, yearly and lifetime terms.
 */
package ai.prileno.keyboard.core

/** Billing SKU identifiers. */
object BillingSkuCodes {
    const val PLUS_WEEKLY_PASS = "plus_weekly_pass"
    const val PLUS_MONTHLY_PASS = "plus_monthly_pass"
    const val PLUS_YEARLY_PASS = "plus_yearly_pass"
    const val PLUS_LIFETIME_PASS = "plus_lifetime_pass"
}
