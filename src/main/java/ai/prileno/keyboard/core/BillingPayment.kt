/*
 * Holds one payment record read from a JSON object. fromJsonObject copies each field from the key
 * of the same name, reading most of them through requiredString, amountCents through long and
 * expiresAt through string.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject

data class BillingPayment(
    val id: String,
    val paymentNo: String,
    val orderId: String,
    val provider: String,
    val environment: String,
    val providerMethod: String,
    val status: String,
    val amountCents: Long,
    val currency: String,
    val expiresAt: String?,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        /**
         * When long gives null for amountCents, the amount becomes 0L rather than null, so a
         * missing amount reads as a zero charge. expiresAt is the only nullable field.
         */
        fun fromJsonObject(root: JsonObject): BillingPayment = BillingPayment(
            id = root.requiredString("id"),
            paymentNo = root.requiredString("paymentNo"),
            orderId = root.requiredString("orderId"),
            provider = root.requiredString("provider"),
            environment = root.requiredString("environment"),
            providerMethod = root.requiredString("providerMethod"),
            status = root.requiredString("status"),
            amountCents = root.long("amountCents") ?: 0L,
            currency = root.requiredString("currency"),
            expiresAt = root.string("expiresAt"),
            createdAt = root.requiredString("createdAt"),
            updatedAt = root.requiredString("updatedAt"),
        )
    }
}
