/*
 * Supplies the auth session for API calls and refreshes the access token when needed. A missing
 * stored session yields null, and a session that needs no refresh is returned as read. Otherwise
 * the stored session is refreshed, and its outcome goes to the store together with that session as
 * the expected value.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import java.time.Instant

internal class AndroidAuthSessionResolver(
    private val store: AndroidAuthSessionStore,
    private val refreshSession: (String) -> AuthSession
) {
    fun resolveForApi(now: Instant = Instant.now()): AuthSession? {
        val current = store.read(now) ?: return null
        if (!current.needsAccessRefresh(now)) {
            return current
        }
        return resolveStoredGeneration(current, now)
    }

    /**
     * Only ApiError.AuthenticationRequired asks the store to clear the expected session. Any other
     * failure just adopts the current stored state. Both fold branches return from this function.
     */
    private fun resolveStoredGeneration(stored: AuthSession, now: Instant): AuthSession? {
        val refreshed = runCatching {
            // Refresh with the token of the session read by the caller, not a new read from storage.
            refreshSession(stored.refreshToken)
        }
        refreshed.fold(
            onSuccess = { session ->
                return store.saveRefreshedOrAdoptCurrent(
                    expected = stored,
                    refreshed = session,
                    now = now
                )
            },
            onFailure = { error ->
                val authenticationRejected = error is ApiError.AuthenticationRequired
                return store.adoptCurrentOrClearExpected(
                    expected = stored,
                    now = now,
                    clearExpected = authenticationRejected
                )
            }
        )
    }
}
