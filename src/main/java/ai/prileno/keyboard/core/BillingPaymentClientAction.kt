/*
 * Pairs an action type with its payload string, which fromJsonObject reads from the keys of the
 * same name through requiredString.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject

data class BillingPaymentClientAction(
    val type: String,
    val payload: String,
) {
    companion object {
        fun fromJsonObject(root: JsonObject): BillingPaymentClientAction = BillingPaymentClientAction(
            type = root.requiredString("type"),
            payload = root.requiredString("payload"),
        )
    }
}
