/*
 * Holds a template layout change, checks it against its rules and turns it into a JSON string;
 * toJsonString throws IllegalArgumentException unless isValid holds, so callers should test
 * isValid first.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class TemplateLayoutSaveRequest(
    val expectedRevision: Long,
    val orderMode: TemplateLayoutOrderMode,
    val orderedTemplateIds: List<String>,
    val hiddenTemplateIds: List<String>,
    val mutationId: String
) {
    /**
     * Recomputed on each read. In Platform mode the ordered list must be empty, so Platform with
     * one ordered id is invalid; other modes accept a list.
     */
    val isValid: Boolean
        get() = expectedRevision >= 0 &&
            mutationId.isNotBlank() &&
            orderedTemplateIds.isUniqueNonBlank() &&
            hiddenTemplateIds.isUniqueNonBlank() &&
            (orderMode != TemplateLayoutOrderMode.Platform || orderedTemplateIds.isEmpty())

    fun toJsonString(): String {
        require(isValid)
        return jsonObjectOf(
            "expectedRevision" to JsonPrimitive(expectedRevision),
            "orderMode" to JsonPrimitive(orderMode.wireValue),
            "orderedTemplateIds" to jsonStringArray(orderedTemplateIds),
            "hiddenTemplateIds" to jsonStringArray(hiddenTemplateIds),
            "mutationId" to JsonPrimitive(mutationId)
        ).toString()
    }
}
