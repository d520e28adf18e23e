/*
 * Converts diagnostics maps and recent-event lists into kotlinx.serialization JSON, drops blank
 * entries, and returns null instead of an empty object or array.
 */
@file:JvmName("SupportFeedbackPayloadKt")

package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

// Non-blank entries sorted by key; null when nothing is left.
internal fun Map<String, String>.toJsonObject(): JsonObject? {
    // Only a truly empty map exits here; a map whose entries are all blank still builds and is
    // turned into null below.
    if (isEmpty()) return null
    val built =
        buildJsonObject {
            entries
                .filter { it.key.isNotBlank() && it.value.isNotBlank() }
                .sortedBy { it.key }
                .forEach { put(it.key, JsonPrimitive(it.value)) }
        }
    return if (built.isNotEmpty()) built else null
}

// Events with a non-blank name; null when nothing is left.
internal fun List<SupportFeedbackRecentEvent>.toJsonArray(): JsonArray? {
    if (isEmpty()) return null
    val built =
        buildJsonArray {
            // The qualified receiver is needed because the plain this inside the builder is the
            // JsonArrayBuilder.
            this@toJsonArray
                .filter { it.name.isNotBlank() }
                .forEach { add(it.toJsonObject()) }
        }
    return if (built.isNotEmpty()) built else null
}

private fun JsonObject.isNotEmpty(): Boolean = entries.isNotEmpty()

private fun JsonArray.isNotEmpty(): Boolean = size > 0
