/*
 * Holds the optional context attached to an adoption event and converts it to and from JSON,
 * always tagging the surface as android_ime. toJsonObject writes only the non-null fields.
 * fromJsonObject rejects any other surface and rebuilds the context through the constructor, so
 * the init checks also run on decoded values.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

data class AdoptionEventContext(
    val generationSource: String? = null,
    val replyCountMode: String? = null,
    val hostCapabilities: AdoptionHostCapabilities? = null
) {
    init {
        // Each field must be null or one of its two listed strings; any other value throws
        // IllegalArgumentException.
        require(generationSource == null || generationSource in setOf("preset", "voice_instruction"))
        require(replyCountMode == null || replyCountMode in setOf("single", "multiple"))
    }

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("surface", "android_ime")
        generationSource?.let { put("generationSource", it) }
        replyCountMode?.let { put("replyCountMode", it) }
        hostCapabilities?.let { put("hostCapabilities", it.toJsonObject()) }
    }

    companion object {
        internal fun fromJsonObject(root: JsonObject): AdoptionEventContext {
            // A missing or different surface stops decoding before any other field is read.
            require(root.requiredString("surface") == "android_ime")
            return AdoptionEventContext(
                generationSource = root.optionalString("generationSource"),
                replyCountMode = root.optionalString("replyCountMode"),
                hostCapabilities = root["hostCapabilities"]?.jsonObject?.let {
                    AdoptionHostCapabilities.fromJsonObject(it)
                }
            )
        }
    }
}
