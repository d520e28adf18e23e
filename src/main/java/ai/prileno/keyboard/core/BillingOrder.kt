/*
 * Holds one billing order and builds it from a JSON object using the requiredString and long
 * helpers, not the V2 readers in this package.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject

data class BillingOrder(
    val id: String,
    val orderNo: String,
    val orderKind: String,
    val skuCode: String,
    val status: String,
    val amountCents: Long,
    val currency: String,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        fun fromJsonObject(root: JsonObject): BillingOrder {
            // amountCents falls back to 0 when long yields null, so the order gets an amount of
            // zero rather than a failed parse.
            return BillingOrder(
                id = root.requiredString("id"),
                orderNo = root.requiredString("orderNo"),
                orderKind = root.requiredString("orderKind"),
                skuCode = root.requiredString("skuCode"),
                status = root.requiredString("status"),
                amountCents = root.long("amountCents") ?: 0,
                currency = root.requiredString("currency"),
                createdAt = root.requiredString("createdAt"),
                updatedAt = root.requiredString("updatedAt"),
            )
        }
    }
}
