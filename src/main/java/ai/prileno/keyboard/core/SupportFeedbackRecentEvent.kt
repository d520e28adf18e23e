/*
 * One recent event rendered as a JSON object; metadata goes through the shared map helper, which
 * drops blank pairs and gives null when none remain.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject

data class SupportFeedbackRecentEvent(
    val name: String,
    val createdAt: String,
    val metadata: Map<String, String> = emptyMap(),
) {
    fun toJsonObject(): JsonObject =
        jsonObjectOf(
            "name" to jsonString(name),
            "createdAt" to jsonString(createdAt),
            "metadata" to metadata.toJsonObject(),
        )
}
