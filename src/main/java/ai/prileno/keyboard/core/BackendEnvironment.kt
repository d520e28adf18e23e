package ai.prileno.keyboard.core

import java.net.URL

enum class BackendEnvironment(
    val displayName: String,
    private val builtInBaseUrl: URL
) {
    Local("Local", URL("http://10.0.2.2:8787")),
    Dev("Dev", URL("https://dev-api.keyboard.example")),
    Prod("Production", URL("https://api.keyboard.example"));

    /**
     * The built-in URL, unless the system property [BASE_URL_PROPERTY] names another base URL (such as
     * the backend stand-in on 127.0.0.1); it is read on each use, so the clients built afterwards follow it.
     */
    val defaultBaseUrl: URL
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let(::URL) ?: builtInBaseUrl

    companion object {
        const val BASE_URL_PROPERTY = "ai.prileno.keyboard.backendBaseUrl"

        fun fromRaw(raw: String?, fallback: BackendEnvironment = BackendEnvironment.Dev): BackendEnvironment {
            // Matches the enum name case-insensitively, not displayName: "prod" gives Prod, while
            // "Production" or null gives fallback.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: fallback
        }
    }
}
