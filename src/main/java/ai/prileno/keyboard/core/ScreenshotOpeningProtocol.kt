/*
 * Turns a named JSON array into screenshot opening candidates, accepting either bare strings or
 * objects whose text, id and style fields may appear under several alternative keys.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonObject.candidateList(
    name: String,
    preserveSlots: Boolean,
) = array(name).orEmpty().mapIndexedNotNull { index, element ->
    when (element) {
        is JsonPrimitive -> {
            // Ids come from the element's position in the source array, so a string at index 2
            // becomes candidate_3 even if earlier entries were dropped; a JSON null gives empty
            // text.
            ScreenshotOpeningCandidate(
                text = element.contentOrNull?.trim().orEmpty(),
                candidateId = "candidate_${index + 1}",
                styleKey = null,
            )
        }
        is JsonObject -> {
            // Text falls back from text to content to message, and the id from candidateId to id
            // before the positional default.
            ScreenshotOpeningCandidate(
                text = (element.string("text")
                    ?: element.string("content")
                    ?: element.string("message")
                    ?: "").trim(),
                candidateId = element.string("candidateId")
                    ?: element.string("id")
                    ?: "candidate_${index + 1}",
                styleKey = element.string("styleKey") ?: element.string("candidateStyleKey"),
            )
        }
        else -> null
    // Blank candidates are kept only when slot positions must be preserved.
    }?.takeIf { preserveSlots || it.text.isNotBlank() }
}
