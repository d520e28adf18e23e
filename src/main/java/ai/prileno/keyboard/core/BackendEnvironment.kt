package ai.prileno.keyboard.core

import java.net.URL

enum class BackendEnvironment(
    val displayName: String,
    val defaultBaseUrl: URL
) {
    Local("Local", URL("http://10.0.2.2:8787")),
    Dev("Dev", URL("https://dev-api.keyboard.example")),
    Prod("Production", URL("https://api.keyboard.example"));

    companion object {
        fun fromRaw(raw: String?, fallback: BackendEnvironment = BackendEnvironment.Dev): BackendEnvironment {
            // Matches the enum name case-insensitively, not displayName: "prod" gives Prod, while
            // "Production" or null gives fallback.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: fallback
        }
    }
}
