/*
 * Declares a two-step flow for membership snapshots: reserve a publication for an authority scope,
 * then publish a snapshot, with both steps given the current authority provider.
 */
package ai.prileno.keyboard.app

internal interface AndroidMembershipPublicationStore {
    /**
     * A null return means no reservation was granted.
     */
    fun reservePublication(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider
    ): AndroidMembershipPublicationReservation?

    fun publishIfCurrent(
        snapshot: AndroidMembershipSnapshot,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider
    ): AndroidMembershipPublicationResult
}
