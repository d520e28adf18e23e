/*
 * Matches pending-notice entries whose owner equals the given owner. Because entry owners are
 * non-null, a null owner matches nothing.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityNoticeOwnerMatcher(
    private val owner: PendingNoticeOwner?,
) : ((Pair<PendingNoticeOwner, PendingNotice>) -> Boolean) {
    override fun invoke(entry: Pair<PendingNoticeOwner, PendingNotice>): Boolean = entry.first == owner
}
