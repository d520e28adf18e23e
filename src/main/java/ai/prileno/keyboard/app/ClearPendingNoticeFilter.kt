/*
 * Matches pending-notice entries whose owner is this exact owner instance, compared by identity,
 * not equality.
 */
package ai.prileno.keyboard.app

internal class ClearPendingNoticeFilter(private val owner: PendingNoticeOwner) : (Pair<PendingNoticeOwner, PendingNotice>) -> Boolean {
    override fun invoke(entry: Pair<PendingNoticeOwner, PendingNotice>): Boolean {
        return entry.first === owner
    }
}
