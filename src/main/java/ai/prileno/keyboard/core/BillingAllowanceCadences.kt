/*
 * Two cadence strings, monthly and one provider period, as named constants.
 */
package ai.prileno.keyboard.core

object BillingAllowanceCadences {
    const val MONTHLY = "monthly"
    const val ONE_PROVIDER_PERIOD = "oneProviderPeriod"
}
