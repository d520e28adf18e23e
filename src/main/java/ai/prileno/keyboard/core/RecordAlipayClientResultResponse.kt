/*
 * Parses a JSON reply into an event id and an already-recorded flag through the companion
 * fromJson.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class RecordAlipayClientResultResponse(
    public val eventId: String,
    public val alreadyRecorded: Boolean,
) {
    companion object {
        fun fromJson(raw: String): RecordAlipayClientResultResponse {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // When bool yields null for alreadyRecorded, the flag becomes false instead of failing
            // the parse.
            return RecordAlipayClientResultResponse(
                eventId = root.requiredString("eventId"),
                alreadyRecorded = root.bool("alreadyRecorded") ?: false,
            )
        }
    }
}
