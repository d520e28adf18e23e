/*
 * Lists every outcome a membership refresh can report; only Ready carries a snapshot, while the
 * other five cases are data-free objects that callers tell apart by type.
 */
package ai.prileno.keyboard.app

internal sealed interface AndroidMembershipRefreshResult {
    data class Ready(val snapshot: AndroidMembershipSnapshot) : AndroidMembershipRefreshResult

    data object AuthorityChanged : AndroidMembershipRefreshResult

    data object SignedOut : AndroidMembershipRefreshResult

    data object Superseded : AndroidMembershipRefreshResult

    data object InvalidCommerce : AndroidMembershipRefreshResult

    data object Unavailable : AndroidMembershipRefreshResult
}
