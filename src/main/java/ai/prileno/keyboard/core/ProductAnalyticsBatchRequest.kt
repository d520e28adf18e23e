/*
 * Holds a non-empty batch of analytics events and converts it to and from a JSON object whose only
 * key is events. Both direct construction and fromJsonString pass through the init checks, and
 * each event is encoded and parsed by ProductAnalyticsEventV3.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

data class ProductAnalyticsBatchRequest(val events: List<ProductAnalyticsEventV3>) {
  init {
    require(events.isNotEmpty()) { "events must not be empty" }
    require(events.size <= MAX_BATCH_EVENTS) { "events exceeds 50" }
    // Compares counts, so three events with only two distinct ids fail here.
    require(events.map { it.eventId }.distinct().size == events.size) { "duplicate eventId" }
  }

  fun toJsonString(): String = buildJsonObject {
    put("events", buildJsonArray { events.forEach { add(it.toJsonObject()) } })
  }.toString()

  companion object {
    private const val MAX_BATCH_EVENTS: Int = 50
    fun fromJsonString(raw: String): ProductAnalyticsBatchRequest {
      val root = agentJson.parseToJsonElement(raw).jsonObject
      // Exact key equality rejects both a missing events key and any extra top-level key.
      require(root.keys == setOf("events")) { "product analytics batch fields drift" }
      val events = root["events"] as? JsonArray ?: throw IllegalArgumentException("events must be an array")
      return ProductAnalyticsBatchRequest(events.map { eventElement ->
        val event = eventElement as? JsonObject ?: throw IllegalArgumentException("event must be an object")
        ProductAnalyticsEventV3.fromJsonObject(event)
      })
    }
  }
}
