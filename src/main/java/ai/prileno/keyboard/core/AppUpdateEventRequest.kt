/*
 * Checks every field of an app-update event report when it is constructed, throwing
 * IllegalArgumentException on the first rule it breaks, so any existing instance has passed all
 * checks. It then serializes itself to a JSON string, using the event's wire value.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class AppUpdateEventRequest(
    val eventId: String,
    val event: AppUpdateEventType,
    val platform: String,
    val channel: String,
    val appId: String,
    val fromBuild: Long,
    val targetReleaseId: String,
    val reason: String? = null,
) {
    init {
        // The ID must be 8 to 128 characters of ASCII letters, digits, underscores or hyphens, so
        // a 7-character ID fails.
        require(eventId.matches(EVENT_ID_PATTERN)) { "eventId is invalid" }
        require(platform.isNotBlank() && channel.isNotBlank() && appId.isNotBlank()) {
            "event scope is required"
        }
        require(fromBuild > 0) { "fromBuild must be positive" }
        // A bare "rel_" is only 4 characters long, so it fails the 5..64 length check.
        require(targetReleaseId.startsWith("rel_") && targetReleaseId.length in 5..64) {
            "targetReleaseId is invalid"
        }
        require(reason == null || reason.length <= 64) { "reason is too long" }
    }

    fun toJsonString(): String =
        jsonObjectOf(
            "eventId" to jsonString(eventId),
            "event" to jsonString(event.wireValue),
            "platform" to jsonString(platform),
            "channel" to jsonString(channel),
            "appId" to jsonString(appId),
            "fromBuild" to JsonPrimitive(fromBuild),
            "targetReleaseId" to jsonString(targetReleaseId),
            "reason" to jsonString(reason),
        ).toString()

    companion object {
        private val EVENT_ID_PATTERN = Regex("^[A-Za-z0-9_-]{8,128}$")
    }
}
