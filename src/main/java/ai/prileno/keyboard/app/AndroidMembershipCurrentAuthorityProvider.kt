package ai.prileno.keyboard.app

/**
 * As a fun interface it can be supplied as a lambda.
 */
fun interface AndroidMembershipCurrentAuthorityProvider {
    // Expected to be called while AndroidMembershipPersistence.lock is held.
    fun currentAuthorityLocked(): AndroidMembershipAuthorityScope?
}
