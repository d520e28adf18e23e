/*
 * Identifies the owner of a membership by combining the backend environment, account ID and
 * auth-session scope ID.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

data class AndroidMembershipAuthorityScope(
    val backendEnvironment: BackendEnvironment,
    val accountID: String,
    val authSessionScopeID: String,
)
