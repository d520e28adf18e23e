/*
 * A single catalog product: its identifiers, provider, channel, plan, kind and billing period,
 * whether it can be bought or restored, and its nested price and allowance. Only skuCode may be
 * null.
 */
package ai.prileno.keyboard.core

data class BillingCatalogV2Product(
    val code: String,
    val provider: String,
    val channel: String,
    val externalProductID: String,
    val skuCode: String?,
    val planCode: String,
    val productKind: String,
    val billingPeriod: String,
    val purchasable: Boolean,
    val restorable: Boolean,
    val price: BillingCatalogV2Price,
    val allowance: BillingCatalogV2Allowance,
)
