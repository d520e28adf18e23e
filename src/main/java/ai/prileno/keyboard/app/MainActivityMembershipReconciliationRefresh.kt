/*
 * Runs a whole-snapshot membership refresh for the authority context's scope, tagged with the
 * generation fixed at construction. The refresh task passes it to the reconciler's
 * consumeReserved.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityMembershipReconciliationRefresh(
    private val activity: MainActivity,
    private val generation: Long,
) : (AndroidMembershipAuthorityContext) -> AndroidMembershipRefreshResult {
    override fun invoke(authority: AndroidMembershipAuthorityContext): AndroidMembershipRefreshResult =
        activity.refreshMembershipWholeSnapshot(authority.scope, generation)
}
