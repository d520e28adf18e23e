/*
 * Carries one product entry as built by BillingProductsResponse.fromJson.
 */
package ai.prileno.keyboard.core

data class BillingProduct(
    val productId: String,
    val planCode: String,
    val billingPeriod: String,
    val monthlyAllowanceUnits: Long,
)
