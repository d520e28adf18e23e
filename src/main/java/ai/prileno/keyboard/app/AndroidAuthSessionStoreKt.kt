/*
 * Holds helpers for the session store. They decide whether a session may be saved, compare session
 * generations by user ID and both tokens but not expiries, and test usability against both
 * expiries. They also read preferences so that a wrong stored type or an unparseable instant comes
 * back as null rather than throwing.
 */
@file:JvmName("AndroidAuthSessionStoreKt")

package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import android.content.SharedPreferences
import java.time.Instant

internal fun AuthSession.isPersistable(): Boolean =
    accessToken.isNotBlank() && refreshToken.isNotBlank() && user.id.isNotBlank()

internal fun AuthSession?.matchesGeneration(expected: AuthSession): Boolean =
    this != null &&
        user.id == expected.user.id &&
        refreshToken == expected.refreshToken &&
        accessToken == expected.accessToken

/**
 * Both comparisons are strict, so a session whose access expiry equals now is not usable.
 */
internal fun AuthSession?.usableForUser(userID: String, now: Instant): AuthSession? =
    takeIf { it != null && it.user.id == userID && now < it.accessExpiresAt && now < it.refreshExpiresAt }

/**
 * Expects ISO-8601 text as produced by Instant.toString when the store saves.
 */
internal fun SharedPreferences.instant(key: String): Instant? = safeString(key)?.let {
    runCatching { Instant.parse(it) }.getOrNull()
}

internal fun SharedPreferences.safeString(key: String): String? =
    try {
        getString(key, null)
    } catch (_: ClassCastException) {
        null
    }

internal fun SharedPreferences.Editor.putNullableString(key: String, value: String?): SharedPreferences.Editor = if (value == null) remove(key) else putString(key, value)
