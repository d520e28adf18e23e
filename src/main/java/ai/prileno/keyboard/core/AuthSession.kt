/*
 * Holds a signed-in session's access and refresh tokens, their expiry instants and the user,
 * parsed from a JSON object by fromJsonObject. Callers compare the expiry instants through
 * needsAccessRefresh and isRefreshExpired and send authorizationHeader with requests.
 */
package ai.prileno.keyboard.core

import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class AuthSession(
    val accessToken: String,
    val tokenType: String,
    val accessExpiresAt: Instant,
    val refreshToken: String,
    val refreshExpiresAt: Instant,
    val user: AuthUser,
) {
    /**
     * A blank tokenType falls back to Bearer, so an empty type with token abc gives "Bearer abc".
     */
    val authorizationHeader: String
        get() = "${tokenType.ifBlank { "Bearer" }} $accessToken"

    /**
     * True once now lies within skewSeconds of expiry: with expiry 12:00 and the default 300, now
     * 11:56 becomes 12:01, which is past 12:00, so true.
     */
    fun needsAccessRefresh(now: Instant = Instant.now(), skewSeconds: Long = 300): Boolean {
        return now.plusSeconds(skewSeconds) >= accessExpiresAt
    }

    fun isRefreshExpired(now: Instant = Instant.now()): Boolean {
        return now >= refreshExpiresAt
    }

    companion object {
        fun fromJsonObject(root: JsonObject): AuthSession {
            val userObject = root.obj("user") ?: throw IllegalArgumentException("missing user")
            // accessExpiresAt falls back to expiresAt, and refreshExpiresAt to expiresAt and then
            // accessExpiresAt; a missing refreshToken becomes empty, and Instant.parse throws on
            // non-ISO-8601 text.
            return AuthSession(
                accessToken = root.requiredString("accessToken"),
                tokenType = root.string("tokenType") ?: "Bearer",
                accessExpiresAt = Instant.parse(root.string("accessExpiresAt") ?: root.requiredString("expiresAt")),
                refreshToken = root.string("refreshToken").orEmpty(),
                refreshExpiresAt = Instant.parse(
                    root.string("refreshExpiresAt")
                        ?: root.string("expiresAt")
                        ?: root.requiredString("accessExpiresAt")
                ),
                user = AuthUser(
                    id = userObject.requiredString("id"),
                    email = userObject.string("email"),
                    phoneE164 = userObject.string("phoneE164"),
                    displayIdentity = userObject.string("displayIdentity"),
                    displayName = userObject.string("displayName"),
                ),
            )
        }
    }
}
