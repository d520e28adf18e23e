/*
 * Holds the request sent as the first frame of a screenshot opening stream and writes it as a JSON
 * object tagged with type start.
 */
package ai.prileno.keyboard.core

data class ScreenshotOpeningStartFrame(
    val idempotencyKey: String,
    val clientSessionId: String?,
    val locale: String?,
    val style: String?,
    val context: String?,
    val assetIds: List<String> = emptyList(),
) {
    /**
     * An empty asset list is passed as null, so it is handled like the other absent optional
     * fields.
     */
    fun toJsonString(): String = jsonObjectOf(
        "type" to jsonString("start"),
        "idempotencyKey" to jsonString(idempotencyKey),
        "clientSessionId" to jsonString(clientSessionId),
        "locale" to jsonString(locale),
        "style" to jsonString(style),
        "context" to jsonString(context),
        "assetIds" to assetIds.takeIf { it.isNotEmpty() }?.let(::jsonStringArray),
    ).toString()
}
