/*
 * Pairs an auth session with the scope id string it belongs to.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession

internal data class AndroidScopedAuthSession(
  val session: AuthSession,
  val authSessionScopeID: String,
)
