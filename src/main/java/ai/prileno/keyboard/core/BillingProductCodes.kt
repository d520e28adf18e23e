/*
 * Groups four compile-time string constants for the plus_ product codes.
 */
package ai.prileno.keyboard.core

object BillingProductCodes {
    const val PLUS_LIFETIME = "plus_lifetime"

    const val PLUS_MONTHLY = "plus_monthly"

    const val PLUS_YEARLY = "plus_yearly"

    const val PLUS_WEEKLY = "plus_weekly"
}
