/*
 * Holds one schema-version-2 adoption event as an immutable value that is checked when it is built
 * and can be turned into JSON and back. Construction runs the init checks on ids, counters and
 * attribute names, so a bad value throws and no envelope is made. toJsonString serialises through
 * toJsonObject, and fromJsonString parses text before fromJsonObject reads the same keys back into
 * the constructor. A decoded envelope therefore passes the same checks as one built in code.
 * Nested originClient, context and attribute values encode and decode through their own types.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

data class AdoptionEventEnvelope(
    val eventId: String,
    val eventName: AdoptionEventName,
    val taskType: AdoptionTaskType,
    val requestId: String,
    val recordId: String?,
    val interactionId: String,
    val eventStreamId: String,
    val clientSequence: Long,
    val eventAt: String,
    val originClient: AdoptionOriginClient,
    val context: AdoptionEventContext,
    val attributes: Map<String, AdoptionAttributeValue> = emptyMap(),
    val presentationId: String? = null,
    val candidateId: String? = null,
    val candidateIndex: Int? = null,
    val contentInstanceId: String? = null,
    val replacedContentInstanceId: String? = null,
    val captureAttemptId: String? = null,
    val operationId: String? = null,
    val sendOperationId: String? = null,
    val segmentIndex: Int? = null,
    val segmentCount: Int? = null,
    val contentPhase: AdoptionContentPhase? = null,
    val elapsedMsSinceRequest: Long? = null,
    val monotonicClockId: String? = null,
) {
    /**
     * Runs on every construction, including decoding in fromJsonObject, so a failed require
     * surfaces as IllegalArgumentException to callers of fromJsonString. Optional ids are checked
     * only when non-null.
     */
    init {
        requireWireId(eventId, "eventId")
        requireWireId(requestId, "requestId")
        recordId?.let { requireWireId(it, "recordId") }
        requireWireId(interactionId, "interactionId")
        requireWireId(eventStreamId, "eventStreamId")
        // Sequence numbers start at 1, so a value of 0 or below is rejected.
        require(clientSequence >= 1) { "clientSequence must be positive" }
        // Unlike the other ids, eventAt is passed an explicit 64 as a third argument to
        // requireWireId.
        requireWireId(eventAt, "eventAt", 64)
        presentationId?.let { requireWireId(it, "presentationId") }
        candidateId?.let { requireWireId(it, "candidateId") }
        contentInstanceId?.let { requireWireId(it, "contentInstanceId") }
        replacedContentInstanceId?.let { requireWireId(it, "replacedContentInstanceId") }
        captureAttemptId?.let { requireWireId(it, "captureAttemptId") }
        operationId?.let { requireWireId(it, "operationId") }
        sendOperationId?.let { requireWireId(it, "sendOperationId") }
        monotonicClockId?.let { requireWireId(it, "monotonicClockId") }
        // Indexes may be 0, but a count must be at least 1. For example, segmentIndex 0 with
        // segmentCount 1 passes, while segmentCount 0 throws.
        require(candidateIndex == null || candidateIndex >= 0)
        require(segmentIndex == null || segmentIndex >= 0)
        require(segmentCount == null || segmentCount >= 1)
        require(elapsedMsSinceRequest == null || elapsedMsSinceRequest >= 0)
        // The size check runs before the name checks, so a map of 49 entries fails on size even if
        // every name is valid.
        require(attributes.size <= 48) { "attributes exceeds Adoption V2 limit" }
        attributes.keys.forEach { name ->
            require(ATTRIBUTE_NAME.matches(name)) { "invalid Adoption V2 attribute name: $name" }
        }
    }

    /**
     * Produces the compact text form of toJsonObject.
     */
    fun toJsonString(): String = toJsonObject().toString()

    /**
     * Keys are written in this order. Required fields are always present, and most optional fields
     * are left out entirely when null.
     */
    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("schemaVersion", 2)
        put("eventId", eventId)
        put("eventName", eventName.wireValue)
        put("taskType", taskType.wireValue)
        put("requestId", requestId)
        // recordId is the one optional field written as an explicit JSON null, so its key is
        // present even when there is no record.
        put("recordId", recordId?.let(::JsonPrimitive) ?: JsonNull)
        put("interactionId", interactionId)
        presentationId?.let { put("presentationId", it) }
        candidateId?.let { put("candidateId", it) }
        candidateIndex?.let { put("candidateIndex", it) }
        contentInstanceId?.let { put("contentInstanceId", it) }
        replacedContentInstanceId?.let { put("replacedContentInstanceId", it) }
        captureAttemptId?.let { put("captureAttemptId", it) }
        operationId?.let { put("operationId", it) }
        sendOperationId?.let { put("sendOperationId", it) }
        segmentIndex?.let { put("segmentIndex", it) }
        segmentCount?.let { put("segmentCount", it) }
        contentPhase?.let { put("contentPhase", it.wireValue) }
        put("eventStreamId", eventStreamId)
        put("clientSequence", clientSequence)
        put("eventAt", eventAt)
        elapsedMsSinceRequest?.let { put("elapsedMsSinceRequest", it) }
        monotonicClockId?.let { put("monotonicClockId", it) }
        put("originClient", originClient.toJsonObject())
        put("context", context.toJsonObject())
        // The attributes key is always written and becomes an empty object when the map is empty.
        put("attributes", buildJsonObject {
            attributes.forEach { (name, value) -> put(name, value.toJsonElement()) }
        })
    }

    companion object {
        /**
         * A name must start with a lowercase letter, followed by up to 63 letters or digits, for 1
         * to 64 characters in total. For example, "clientTag" passes, while "ClientTag" and
         * "client_tag" fail.
         */
        private val ATTRIBUTE_NAME = Regex("^[a-z][A-Za-z0-9]{0,63}$")

        /**
         * Throws if the text is not valid JSON or if its root is not an object, because jsonObject
         * rejects any other element.
         */
        fun fromJsonString(raw: String): AdoptionEventEnvelope =
            fromJsonObject(agentJson.parseToJsonElement(raw).jsonObject)

        internal fun fromJsonObject(root: JsonObject): AdoptionEventEnvelope {
            // A missing or non-numeric schemaVersion gives null and fails the require, as does any
            // number other than 2. A non-primitive value throws from jsonPrimitive.
            val schemaVersion = root["schemaVersion"]?.jsonPrimitive?.longOrNull
            require(schemaVersion == 2L)
            // A missing originClient or context raises IllegalStateException through error. A
            // missing attributes object decodes as an empty map, and a missing contentPhase leaves
            // the phase null.
            return AdoptionEventEnvelope(
                eventId = root.requiredString("eventId"),
                eventName = AdoptionEventName.fromWireValue(root.requiredString("eventName")),
                taskType = AdoptionTaskType.fromWireValue(root.requiredString("taskType")),
                requestId = root.requiredString("requestId"),
                recordId = root.optionalString("recordId"),
                interactionId = root.requiredString("interactionId"),
                presentationId = root.optionalString("presentationId"),
                candidateId = root.optionalString("candidateId"),
                candidateIndex = root.optionalInt("candidateIndex"),
                contentInstanceId = root.optionalString("contentInstanceId"),
                replacedContentInstanceId = root.optionalString("replacedContentInstanceId"),
                captureAttemptId = root.optionalString("captureAttemptId"),
                operationId = root.optionalString("operationId"),
                sendOperationId = root.optionalString("sendOperationId"),
                segmentIndex = root.optionalInt("segmentIndex"),
                segmentCount = root.optionalInt("segmentCount"),
                contentPhase = root.optionalString("contentPhase")?.let(AdoptionContentPhase::fromWireValue),
                eventStreamId = root.requiredString("eventStreamId"),
                clientSequence = root.requiredLong("clientSequence"),
                eventAt = root.requiredString("eventAt"),
                elapsedMsSinceRequest = root.optionalLong("elapsedMsSinceRequest"),
                monotonicClockId = root.optionalString("monotonicClockId"),
                originClient = AdoptionOriginClient.fromJsonObject(root["originClient"]?.jsonObject ?: error("missing originClient")),
                context = AdoptionEventContext.fromJsonObject(root["context"]?.jsonObject ?: error("missing context")),
                attributes = root["attributes"]?.jsonObject?.mapValues { it.value.toAdoptionAttribute() }.orEmpty(),
            )
        }
    }
}
