/*
 * A fun interface, so a lambda can implement it, that maps a scoped session and backend
 * environment to one refresh result.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

internal fun interface AndroidMembershipRefreshing {
    fun refresh(
        initialSession: AndroidScopedAuthSession,
        backendEnvironment: BackendEnvironment
    ): AndroidMembershipRefreshResult
}
