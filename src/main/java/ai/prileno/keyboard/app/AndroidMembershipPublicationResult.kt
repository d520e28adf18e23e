/*
 * Lists the four outcomes of trying to publish a membership snapshot.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipPublicationResult {
    Published,
    AuthorityChanged,
    Superseded,
    StorageFailed
}
