/*
 * Wraps one adoption event envelope with optional final content and converts it to and from a JSON
 * object with the keys envelope and finalContent. The constructor check also runs when parsing, so
 * parsed input that carries content on any other event name throws.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

data class AdoptionBatchItem(
    val envelope: AdoptionEventEnvelope,
    val finalContent: AdoptionFinalContent? = null,
) {
    /**
     * Content may accompany only SendIntentCommitted or SplitSegmentSendIntentCommitted, while a
     * null finalContent passes for every event.
     */
    init {
        require(
            finalContent == null ||
                envelope.eventName == AdoptionEventName.SendIntentCommitted ||
                envelope.eventName == AdoptionEventName.SplitSegmentSendIntentCommitted,
        ) {
            "finalContent is legal only for direct or split send-intent events"
        }
    }

    val eventId: String get() = envelope.eventId
    fun toJsonString(): String = toJsonObject().toString()

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("envelope", envelope.toJsonObject())
        // The finalContent key is left out when null, and parsing reads an absent key back as
        // null.
        finalContent?.let { put("finalContent", it.toJsonObject()) }
    }

    companion object {
        fun fromJsonString(raw: String): AdoptionBatchItem =
            fromJsonObject(agentJson.parseToJsonElement(raw).jsonObject)

        internal fun fromJsonObject(root: JsonObject): AdoptionBatchItem = AdoptionBatchItem(
            envelope = AdoptionEventEnvelope.fromJsonObject(
                root["envelope"]?.jsonObject ?: error("missing envelope"),
            ),
            finalContent = root["finalContent"]?.jsonObject?.let(AdoptionFinalContent::fromJsonObject),
        )
    }
}
