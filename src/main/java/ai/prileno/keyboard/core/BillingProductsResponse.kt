/*
 * Parses a raw JSON string into an app account token and a product list. fromJson reads the
 * top-level object with agentJson, then builds one BillingProduct for each element of the products
 * array.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class BillingProductsResponse(
    val appAccountToken: String,
    val products: List<BillingProduct>,
) {
    companion object {
        fun fromJson(raw: String): BillingProductsResponse {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // If array returns null, orEmpty gives an empty list, and a null monthlyAllowanceUnits
            // becomes 0L. jsonObject throws if the root or any array element is not a JSON object.
            return BillingProductsResponse(
                appAccountToken = root.requiredString("appAccountToken"),
                products = root.array("products")?.map { element ->
                    val item = element.jsonObject
                    BillingProduct(
                        productId = item.requiredString("productId"),
                        planCode = item.requiredString("planCode"),
                        billingPeriod = item.requiredString("billingPeriod"),
                        monthlyAllowanceUnits = item.long("monthlyAllowanceUnits") ?: 0L,
                    )
                }.orEmpty(),
            )
        }
    }
}
