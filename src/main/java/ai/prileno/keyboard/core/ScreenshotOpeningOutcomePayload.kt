/*
 * Holds what the client reports about an opening attempt and turns it into one JSON object string.
 * The client context is serialized to its own string first and stored under clientContextJson as a
 * string value, not as a nested object.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class ScreenshotOpeningOutcomePayload(
    val clientOutcome: String,
    val clientOutcomeEventId: String,
    val candidateId: String?,
    val candidateIndex: Int?,
    val candidateStyleKey: String?,
    val generatedTextLength: Int,
    val generatedTextHash: String?,
    val clientContext: AndroidClientContext,
) {
    /**
     * Nullable fields go through jsonString or a safe-call let, so a null candidateIndex hands a
     * null entry to jsonObjectOf, while generatedTextLength is always written as a number.
     */
    fun toJsonString(): String = jsonObjectOf(
        "clientOutcome" to jsonString(clientOutcome),
        "clientOutcomeEventId" to jsonString(clientOutcomeEventId),
        "candidateId" to jsonString(candidateId),
        "candidateIndex" to candidateIndex?.let { JsonPrimitive(it) },
        "candidateStyleKey" to jsonString(candidateStyleKey),
        "generatedTextLength" to JsonPrimitive(generatedTextLength),
        "generatedTextHash" to jsonString(generatedTextHash),
        "clientContextJson" to jsonString(clientContext.toJsonString()),
    ).toString()
}
