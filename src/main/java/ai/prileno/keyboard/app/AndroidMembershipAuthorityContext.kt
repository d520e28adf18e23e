/*
 * Pairs a membership authority scope with the scoped auth session it was built from.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipAuthorityContext(
    val scope: AndroidMembershipAuthorityScope,
    val scopedSession: AndroidScopedAuthSession,
)
