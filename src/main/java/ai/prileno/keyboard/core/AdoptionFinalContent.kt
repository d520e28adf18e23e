/*
 * Carries an event's source text, final text and how they were captured, as a three-field JSON
 * object. Decoding reads both texts with requiredStringAllowEmpty, so empty strings are accepted.
 * captureSemantics goes through requiredString and fromWireValue.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AdoptionFinalContent(
    val sourceText: String,
    val finalText: String,
    val captureSemantics: AdoptionCaptureSemantics
) {
    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("sourceText", sourceText)
        put("finalText", finalText)
        put("captureSemantics", captureSemantics.wireValue)
    }

    companion object {
        internal fun fromJsonObject(root: JsonObject): AdoptionFinalContent = AdoptionFinalContent(
            sourceText = root.requiredStringAllowEmpty("sourceText"),
            finalText = root.requiredStringAllowEmpty("finalText"),
            captureSemantics = AdoptionCaptureSemantics.fromWireValue(
                root.requiredString("captureSemantics")
            )
        )
    }
}
