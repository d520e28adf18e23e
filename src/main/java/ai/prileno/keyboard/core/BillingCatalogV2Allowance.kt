package ai.prileno.keyboard.core

/**
 * Pairs a unit count with a cadence string and a period count.
 */
data class BillingCatalogV2Allowance(
    val units: Long,
    val cadence: String,
    val periodCount: Int,
)
