package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

/**
 * Request body for a template layout reset, made of exactly
 * `expectedRevision` and `mutationId`.
 */
data class TemplateLayoutResetRequest(
    val expectedRevision: Long,
    val mutationId: String,
) {
    /**
     * Revision 0 is accepted. A mutationId of only spaces is rejected.
     */
    fun isValid(): Boolean = expectedRevision >= 0 && mutationId.isNotBlank()

    fun toJsonString(): String {
        // An invalid request throws IllegalArgumentException instead of being serialized.
        require(isValid())
        return jsonObjectOf(
            "expectedRevision" to JsonPrimitive(expectedRevision),
            "mutationId" to JsonPrimitive(mutationId),
        ).toString()
    }
}
