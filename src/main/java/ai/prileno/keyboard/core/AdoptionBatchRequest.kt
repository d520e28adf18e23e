/*
 * Holds a non-empty batch of adoption items with unique event ids and writes them under an events
 * array in list order.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

data class AdoptionBatchRequest(val events: List<AdoptionBatchItem>) {
    init {
        require(events.isNotEmpty()) { "Adoption V2 batch must not be empty" }
        // A distinct count below the list size means a repeated id, so ids a, b, a give 2 against
        // 3 and fail.
        require(events.map(AdoptionBatchItem::eventId).distinct().size == events.size) {
            "duplicate eventId in Adoption V2 batch"
        }
    }

    fun toJsonString(): String = buildJsonObject {
        put("events", buildJsonArray { events.forEach { add(it.toJsonObject()) } })
    }.toString()
}
