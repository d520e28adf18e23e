/*
 * Holds a response body with headers; header lowercases the requested name and treats blank values
 * as absent, so lookups only match lowercase keys.
 */
package ai.prileno.keyboard.core

internal data class AgentKeyboardHttpResponse(
    val body: String,
    val headers: Map<String, String>,
) {
    fun header(name: String): String? =
        headers[name.lowercase()]?.takeIf(String::isNotBlank)
}
