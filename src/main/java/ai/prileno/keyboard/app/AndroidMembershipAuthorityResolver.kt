/*
 * Resolves the current membership authority by combining the backend environment from preferences
 * with the scoped auth session. It returns null when an auth failure is recorded, when no
 * environment resolves, or when no session can be read. current() takes the shared persistence
 * lock, while currentLocked() expects the caller to hold it already.
 */
package ai.prileno.keyboard.app

import android.content.SharedPreferences
import java.time.Instant

internal class AndroidMembershipAuthorityResolver(
    private val prefs: SharedPreferences,
    private val authStore: AndroidAuthSessionStore,
    private val now: () -> Instant = { Instant.now() },
) {
    fun current(): AndroidMembershipAuthorityContext? = synchronized(AndroidMembershipPersistence.lock) {
        currentLocked()
    }

    internal fun currentLocked(): AndroidMembershipAuthorityContext? {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Auth)) {
            return null
        }
        val environment = AndroidMembershipEnvironmentResolver.currentLocked(prefs) ?: return null
        // The session's user ID becomes the account ID below, and its scope ID becomes the
        // auth-session scope ID.
        val scopedSession = authStore.readScopedLocked(now(), migrateLegacyScope = true) ?: return null
        return AndroidMembershipAuthorityContext(
            scope = AndroidMembershipAuthorityScope(
                backendEnvironment = environment,
                accountID = scopedSession.session.user.id,
                authSessionScopeID = scopedSession.authSessionScopeID,
            ),
            scopedSession = scopedSession,
        )
    }
}
