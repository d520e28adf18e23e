/*
 * Parses a billing catalog JSON response into one app account token plus a list of typed product
 * records, each with a nested price and allowance. The root is parsed once, then every product
 * object is read field by field through the requiredV2 helpers. Any element of the products array
 * that is not an object throws IllegalArgumentException.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

data class BillingProductsV2Response(
    val appAccountToken: String,
    val products: List<BillingCatalogV2Product>,
) {
    companion object {
        fun fromJson(raw: String): BillingProductsV2Response {
            // Malformed JSON fails in parseToJsonElement, and .jsonObject throws
            // IllegalArgumentException when the root is an array or a primitive.
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // takeIf turns a blank token into null, so a whitespace-only value like "  " is
            // rejected like a missing one.
            val token = root.requiredV2String("appAccountToken").takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException("invalid appAccountToken")
            return BillingProductsV2Response(
                token,
                root.requiredV2Array("products").map { item ->
                    val product = item as? JsonObject ?: throw IllegalArgumentException("invalid products item")
                    // Only skuCode, amountMinor and currency use the nullable readers, so a
                    // product may lack a SKU or a known price but not its other fields.
                    BillingCatalogV2Product(
                        code = product.requiredV2String("code"),
                        provider = product.requiredV2String("provider"),
                        channel = product.requiredV2String("channel"),
                        externalProductID = product.requiredV2String("externalProductID"),
                        skuCode = product.requiredNullableV2String("skuCode"),
                        planCode = product.requiredV2String("planCode"),
                        productKind = product.requiredV2String("productKind"),
                        billingPeriod = product.requiredV2String("billingPeriod"),
                        purchasable = product.requiredV2Boolean("purchasable"),
                        restorable = product.requiredV2Boolean("restorable"),
                        price = product.requiredV2Object("price").let { price ->
                            BillingCatalogV2Price(
                                amountMinor = price.requiredNullableV2Long("amountMinor"),
                                currency = price.requiredNullableV2String("currency"),
                                source = price.requiredV2String("source"),
                            )
                        },
                        allowance = product.requiredV2Object("allowance").let { allowance ->
                            BillingCatalogV2Allowance(
                                units = allowance.requiredV2Long("units"),
                                cadence = allowance.requiredV2String("cadence"),
                                periodCount = allowance.requiredV2Int("periodCount"),
                            )
                        },
                    )
                },
            )
        }
    }
}
