package ai.prileno.keyboard.core

/** Billing provider identifiers. */
object BillingProviders {
    /**
     * Being const, it can be used in when branches and annotations.
     */
    const val ALIPAY = "alipay"
}
