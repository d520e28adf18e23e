/*
 * Identity fields of a user; accountDisplayName returns the first non-blank of phone, display
 * identity, email and id.
 */
package ai.prileno.keyboard.core

data class AuthUser(
    val id: String,
    val email: String? = null,
    val phoneE164: String? = null,
    val displayIdentity: String? = null,
    val displayName: String? = null,
) {
    val accountDisplayName: String
        get() = listOf(phoneE164, displayIdentity, email, id)
            .first { !it.isNullOrBlank() }!!
}
