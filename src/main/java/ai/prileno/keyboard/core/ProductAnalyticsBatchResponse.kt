/*
 * Parses a server reply listing receipts into ProductAnalyticsEventReceipt values. The root must
 * hold exactly a receipts array. Each entry needs an index that reads as an integer and a status,
 * while eventId and code may be absent or null.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class ProductAnalyticsBatchResponse(val receipts: List<ProductAnalyticsEventReceipt>) {
  companion object {
    fun fromJson(raw: String): ProductAnalyticsBatchResponse {
      val root = agentJson.parseToJsonElement(raw).jsonObject
      require(root.keys == setOf("receipts")) { "product analytics response fields drift" }
      val array = root["receipts"] as? JsonArray ?: throw IllegalArgumentException("missing receipts")
      // Any bad entry throws and aborts the whole parse rather than skipping that receipt.
      val receipts = array.map { element ->
        val obj = element as? JsonObject ?: throw IllegalArgumentException("receipt must be an object")
        ProductAnalyticsEventReceipt(
          index = obj["index"]?.jsonPrimitive?.longOrNull?.toInt() ?: throw IllegalArgumentException("missing receipt index"),
          eventId = obj["eventId"]?.jsonPrimitive?.contentOrNull,
          status = obj.requiredString("status"),
          code = obj["code"]?.jsonPrimitive?.contentOrNull,
        )
      }
      // Only index must be unique, so an empty receipts array passes, and eventId values may
      // repeat or be null.
      require(receipts.map { it.index }.distinct().size == receipts.size) { "duplicate receipt index" }
      return ProductAnalyticsBatchResponse(receipts)
    }
  }
}
