/*
 * Treats a request as current when it has no generation or its generation equals the activity's
 * membership refresh generation.
 */
package ai.prileno.keyboard.app

class MembershipRequestCurrentCheck(private val requestGeneration: Long?, private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return requestGeneration == null || requestGeneration == activity.membershipRefreshGeneration
    }
}
