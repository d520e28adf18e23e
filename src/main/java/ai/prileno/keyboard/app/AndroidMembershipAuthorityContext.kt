package ai.prileno.keyboard.app

/**
 * Pairs the derived scope with the session it was built from.
 */
data class AndroidMembershipAuthorityContext(
    val scope: AndroidMembershipAuthorityScope,
    val scopedSession: AndroidScopedAuthSession,
)
