/*
 * Pairs an authority scope with the snapshot ID and revision reserved for publishing.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipPublicationReservation(
    val authorityScope: AndroidMembershipAuthorityScope,
    val displaySnapshotID: String,
    val publicationRevision: Long
)
