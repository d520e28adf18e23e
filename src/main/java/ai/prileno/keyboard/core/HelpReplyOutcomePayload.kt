/*
 * Serializes what the client did with a generated reply into a JSON string, sending the generated
 * text's length and hash rather than the text, with the client context embedded as a nested JSON
 * string.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class HelpReplyOutcomePayload(
    val clientOutcome: String,
    val clientOutcomeEventId: String,
    val candidateId: String?,
    val candidateIndex: Int?,
    val generatedTextLength: Int,
    val generatedTextHash: String,
    val clientContext: AndroidClientContext,
) {
    /**
     * An absent candidateIndex is passed on as null rather than as a number.
     */
    fun toJsonString(): String = jsonObjectOf(
        "clientOutcome" to jsonString(clientOutcome),
        "clientOutcomeEventId" to jsonString(clientOutcomeEventId),
        "candidateId" to jsonString(candidateId),
        "candidateIndex" to candidateIndex?.let(::JsonPrimitive),
        "generatedTextLength" to JsonPrimitive(generatedTextLength),
        "generatedTextHash" to jsonString(generatedTextHash),
        "clientContextJson" to jsonString(clientContext.toJsonString()),
    ).toString()
}
