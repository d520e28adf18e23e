/*
 * Parses a JSON reply into adoption event receipts by reading index, eventId, disposition and an
 * optional reason from each object in the receipts array, then rejects repeated indexes.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

data class AdoptionBatchResponse(val receipts: List<AdoptionEventReceipt>) {
    companion object {
        fun fromJson(raw: String): AdoptionBatchResponse {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // A missing receipts key throws, while an empty array passes and yields an empty
            // receipt list.
            val receipts = root["receipts"]?.jsonArray
                ?.map { element ->
                    val obj = element.jsonObject
                    AdoptionEventReceipt(
                        index = obj.optionalInt("index") ?: throw IllegalArgumentException("missing receipt index"),
                        eventId = obj.requiredString("eventId"),
                        disposition = AdoptionReceiptDisposition.fromWireValue(obj.requiredString("disposition")),
                        reason = obj.optionalString("reason"),
                    )
                } ?: throw IllegalArgumentException("missing receipts")
            // Indexes 0, 1, 1 give two distinct values for three receipts, so this check fails.
            require(receipts.map(AdoptionEventReceipt::index).distinct().size == receipts.size) {
                "duplicate receipt index"
            }
            return AdoptionBatchResponse(receipts)
        }
    }
}
