/*
 * Keeps one signed-in session in SharedPreferences as string fields plus a UUID scope ID. Public
 * entry points synchronize on AndroidMembershipPersistence.lock, and methods ending in Locked
 * expect the caller to hold it already. Each write is staged on one editor and finished by
 * commitLocked. Save, clear and scope migration also stage a membership tombstone in that same
 * editor, so auth and membership change in one commit. Reads go through readScopedLocked, which
 * may itself clear state or write a scope ID before returning.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.AuthUser
import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID

/**
 * The scope ID factory's output must pass isCanonicalUUID or the calling operation fails. The
 * commit lambda's Boolean result is what every write path reports back.
 */
internal class AndroidAuthSessionStore(
    private val prefs: SharedPreferences,
    private val authSessionScopeIDFactory: () -> String = { UUID.randomUUID().toString() },
    private val commitEditor: (SharedPreferences.Editor) -> Boolean = { editor -> editor.commit() },
) {
    // Returns false without writing for a session with a blank access token, refresh token or user
    // ID. Each call draws a new scope ID, so re-saving the same session still changes its scope.
    fun save(session: AuthSession): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        if (!session.isPersistable()) return false

        // A throwing factory is caught here and ends in false, just like a non-canonical ID.
        val scopeID = runCatching(authSessionScopeIDFactory).getOrNull()
            ?.takeIf { it.isCanonicalUUID() } ?: return false

        val editor = prefs.edit()
        stageSessionLocked(editor, session)
        editor.putString(AUTH_SESSION_SCOPE_ID, scopeID)
        // A null from tombstone staging abandons the editor uncommitted;
        // compensateAuthFailureLocked runs instead.
        if (AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) == null) {
            AndroidMembershipPersistence.compensateAuthFailureLocked(prefs)
            return false
        }

        commitLocked(editor, includesMembershipTombstone = true)
    }

    // Acts as a compare-and-swap for token refresh. Example: expected holds access token A, but a
    // concurrent refresh already stored B; the generations differ, so the stored B session is
    // returned if it is for the same user and both its expiries are after now, otherwise null. The
    // method also returns null on a user mismatch, an unpersistable refresh or a failed commit.
    fun saveRefreshedOrAdoptCurrent(
        expected: AuthSession,
        refreshed: AuthSession,
        now: Instant,
    ): AuthSession? = synchronized(AndroidMembershipPersistence.lock) {
        val scoped = readScopedLocked(now, migrateLegacyScope = true) ?: return null
        if (!scoped.session.matchesGeneration(expected)) return scoped.session.usableForUser(expected.user.id, now)
        if (refreshed.user.id != expected.user.id || !refreshed.isPersistable()) return null

        val editor = prefs.edit()
        stageSessionLocked(editor, refreshed)
        // Reuses the current scope ID, so no tombstone is staged and membership failures stay as
        // they are.
        editor.putString(AUTH_SESSION_SCOPE_ID, scoped.authSessionScopeID)
        if (!commitLocked(editor, includesMembershipTombstone = false)) return null
        refreshed
    }

    // When clearExpected is true and storage still holds the expected generation, auth and
    // membership are wiped and null is returned. In every other case the stored session is
    // returned only if it is usable for the expected user. No stored session yields null on both
    // branches.
    fun adoptCurrentOrClearExpected(
        expected: AuthSession,
        now: Instant,
        clearExpected: Boolean,
    ): AuthSession? = synchronized(AndroidMembershipPersistence.lock) {
        val scoped = readScopedLocked(now, migrateLegacyScope = true)
        if (clearExpected && scoped?.session.matchesGeneration(expected)) {
            clearAuthAndMembershipLocked()
            null
        } else {
            scoped?.session.usableForUser(expected.user.id, now)
        }
    }

    fun read(now: Instant = Instant.now()): AuthSession? = readScoped(now)?.session

    fun readScoped(now: Instant = Instant.now()): AndroidScopedAuthSession? = synchronized(AndroidMembershipPersistence.lock) {
        readScopedLocked(now, migrateLegacyScope = true)
    }

    // When migrateLegacyScope is false, a session lacking a scope ID yields null and nothing is
    // written.
    internal fun readScopedLocked(now: Instant, migrateLegacyScope: Boolean): AndroidScopedAuthSession? {
        if (AndroidMembershipPersistence.hasFailureLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Auth,
            )
        ) {
            return null
        }
        // Empty storage returns null early, without the clearing write below.
        if (!AUTH_KEYS.any { key -> prefs.contains(key) } && !prefs.contains(AUTH_SESSION_SCOPE_ID)) return null
        val session = peekSessionLocked()
        // A session is expired when now equals refreshExpiresAt. Access expiry is not checked
        // here, so a returned session can carry an expired access token.
        if (session == null || now >= session.refreshExpiresAt) {
            clearAuthAndMembershipLocked()
            return null
        }

        if (prefs.contains(AUTH_SESSION_SCOPE_ID)) {
            // A non-string or non-canonical stored scope ID clears everything rather than being
            // replaced.
            val scopeID = prefs.safeString(AUTH_SESSION_SCOPE_ID)?.takeIf { it.isCanonicalUUID() }
            if (scopeID == null) {
                clearAuthAndMembershipLocked()
                return null
            }
            return AndroidScopedAuthSession(session, scopeID)
        }

        // A session stored without a scope ID gets a fresh one assigned here.
        if (!migrateLegacyScope) return null
        val scopeID = runCatching(authSessionScopeIDFactory).getOrNull()
            ?.takeIf { it.isCanonicalUUID() }
        if (scopeID == null) {
            clearAuthAndMembershipLocked()
            return null
        }
        // The new scope ID and the membership tombstone commit together.
        val editor = prefs.edit().putString(AUTH_SESSION_SCOPE_ID, scopeID)
        if (AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) == null) {
            AndroidMembershipPersistence.compensateAuthFailureLocked(prefs)
            return null
        }
        if (!commitLocked(editor, includesMembershipTombstone = true)) return null
        return AndroidScopedAuthSession(session, scopeID)
    }

    // Returns the commit result, so false means the stored session may still be present.
    fun clear(): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        clearAuthAndMembershipLocked()
    }

    private fun clearAuthAndMembershipLocked(): Boolean {
        val editor = prefs.edit()
        stageAuthRemovalLocked(editor)
        if (AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) == null) {
            AndroidMembershipPersistence.compensateAuthFailureLocked(prefs)
            return false
        }
        return commitLocked(editor, includesMembershipTombstone = true)
    }

    // Null phone or display identity removes its key, so stale values from a previous user are not
    // left behind.
    private fun stageSessionLocked(editor: SharedPreferences.Editor, session: AuthSession) {
        editor
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_TOKEN_TYPE, session.tokenType)
            .putString(KEY_ACCESS_EXPIRES_AT, session.accessExpiresAt.toString())
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_REFRESH_EXPIRES_AT, session.refreshExpiresAt.toString())
            .putString(KEY_USER_ID, session.user.id)
            .putNullableString(KEY_USER_PHONE_E164, session.user.phoneE164)
            .putNullableString(KEY_USER_DISPLAY_IDENTITY, session.user.displayIdentity)
            .putString(KEY_USER_LABEL, session.user.accountDisplayName)
    }

    private fun stageAuthRemovalLocked(editor: SharedPreferences.Editor) {
        AndroidMembershipPersistence.stageAuthRemovalLocked(editor)
    }

    // Returns null if either token or the user ID is missing or blank, or if either expiry fails
    // to parse. The token type defaults to "Bearer", and the display identity falls back to the
    // stored account label.
    private fun peekSessionLocked(): AuthSession? {
        val accessToken = prefs.safeString(KEY_ACCESS_TOKEN)?.takeIf { it.isNotBlank() } ?: return null
        val refreshToken = prefs.safeString(KEY_REFRESH_TOKEN)?.takeIf { it.isNotBlank() } ?: return null
        val accessExpiresAt = prefs.instant(KEY_ACCESS_EXPIRES_AT) ?: return null
        val refreshExpiresAt = prefs.instant(KEY_REFRESH_EXPIRES_AT) ?: return null
        val userID = prefs.safeString(KEY_USER_ID)?.takeIf { it.isNotBlank() } ?: return null
        val userLabel = prefs.safeString(KEY_USER_LABEL)
        return AuthSession(
            accessToken = accessToken,
            tokenType = prefs.safeString(KEY_TOKEN_TYPE) ?: "Bearer",
            accessExpiresAt = accessExpiresAt,
            refreshToken = refreshToken,
            refreshExpiresAt = refreshExpiresAt,
            user = AuthUser(
                id = userID,
                phoneE164 = prefs.safeString(KEY_USER_PHONE_E164),
                displayIdentity = prefs.safeString(KEY_USER_DISPLAY_IDENTITY) ?: userLabel,
            ),
        )
    }

    // An exception from the commit lambda counts as a failure. Membership failure markers are
    // cleared only when a tombstone was part of the same commit.
    private fun commitLocked(
        editor: SharedPreferences.Editor,
        includesMembershipTombstone: Boolean,
    ): Boolean {
        val committed = runCatching { commitEditor(editor) }.getOrDefault(false)
        if (committed) {
            AndroidMembershipPersistence.clearFailuresLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Auth,
            )
            if (includesMembershipTombstone) {
                AndroidMembershipPersistence.clearFailuresLocked(
                    prefs,
                    AndroidMembershipPersistence.FailureDomain.Membership,
                )
            }
        } else {
            AndroidMembershipPersistence.compensateAuthFailureLocked(prefs)
        }
        return committed
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_TOKEN_TYPE = "token_type"
        const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_PHONE_E164 = "user_phone_e164"
        const val KEY_USER_DISPLAY_IDENTITY = "user_display_identity"
        const val KEY_USER_LABEL = "account_label"
        const val AUTH_SESSION_SCOPE_ID = "auth_session_scope_id"
        /**
         * The scope ID is left out here because readScopedLocked checks it separately.
         */
        val AUTH_KEYS = listOf(
            KEY_ACCESS_TOKEN, KEY_TOKEN_TYPE, KEY_ACCESS_EXPIRES_AT,
            KEY_REFRESH_TOKEN, KEY_REFRESH_EXPIRES_AT,
            KEY_USER_ID, KEY_USER_PHONE_E164, KEY_USER_DISPLAY_IDENTITY, KEY_USER_LABEL,
        )
    }
}
