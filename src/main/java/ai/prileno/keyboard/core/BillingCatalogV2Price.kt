package ai.prileno.keyboard.core

/**
 * Price amount in minor units; amount and currency may be null.
 */
data class BillingCatalogV2Price(
    val amountMinor: Long?,
    val currency: String?,
    val source: String,
)
