/*
 * Pairs the insert and presentation leases that prepareSingleRevision hands back together.
 */
package ai.prileno.keyboard.app.surface

data class HelpReplyAdoptionPreparedSingleRevision(
    val insert: HelpReplyAdoptionInsertLease,
    val presentation: HelpReplyAdoptionPresentationLease,
)
