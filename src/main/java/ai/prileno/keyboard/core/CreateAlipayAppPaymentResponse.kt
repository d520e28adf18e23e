/*
 * Parses the Alipay App payment response, which needs both a payment object and a clientAction
 * object, and hands each object to its own type's parser. A null from obj() for either field
 * throws IllegalArgumentException naming that field.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

/** Parsed response for an Alipay App payment. */
data class CreateAlipayAppPaymentResponse(
    val payment: BillingPayment,
    val clientAction: BillingPaymentClientAction,
) {
    companion object {
        fun fromJson(raw: String): CreateAlipayAppPaymentResponse {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            return CreateAlipayAppPaymentResponse(
                payment = BillingPayment.fromJsonObject(root.obj("payment")
                    ?: throw IllegalArgumentException("missing payment")),
                clientAction = BillingPaymentClientAction.fromJsonObject(root.obj("clientAction")
                    ?: throw IllegalArgumentException("missing clientAction")),
            )
        }
    }
}
