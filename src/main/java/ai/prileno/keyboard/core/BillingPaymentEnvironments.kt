/*
 * Holds the production environment name as a compile-time string constant.
 */
package ai.prileno.keyboard.core

object BillingPaymentEnvironments {
    const val PRODUCTION = "production"
}
