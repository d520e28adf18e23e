/*
 * Gathers a feedback report's text, app and device details, diagnostics and recent events, and
 * renders them as one JSON object string. Defaults fill in source, locale and the collections when
 * callers omit them.
 */
package ai.prileno.keyboard.core

data class SupportFeedbackPayload(
    val category: String,
    val message: String,
    val contact: String?,
    val source: String = "android",
    val appVersion: String,
    val appBuild: String,
    val backendEnvironment: String,
    val deviceModel: String,
    val systemVersion: String,
    val locale: String = "",
    val diagnostics: Map<String, String> = emptyMap(),
    val recentEvents: List<SupportFeedbackRecentEvent> = emptyList(),
    val attachment: SupportFeedbackAttachment? = null,
) {
    /**
     * Keys follow the listed order. diagnostics and recentEvents come from the helpers in
     * SupportFeedbackPayloadKt and are null when empty or fully blank; for example, mapOf("a" to "
     * ") gives null.
     */
    fun toJsonString(): String =
        jsonObjectOf(
            "category" to jsonString(category),
            "message" to jsonString(message),
            "contact" to jsonString(contact),
            "source" to jsonString(source),
            "appVersion" to jsonString(appVersion),
            "appBuild" to jsonString(appBuild),
            "backendEnvironment" to jsonString(backendEnvironment),
            "deviceModel" to jsonString(deviceModel),
            "systemVersion" to jsonString(systemVersion),
            "locale" to jsonString(locale),
            "diagnostics" to diagnostics.toJsonObject(),
            "recentEvents" to recentEvents.toJsonArray(),
        ).toString()
}
