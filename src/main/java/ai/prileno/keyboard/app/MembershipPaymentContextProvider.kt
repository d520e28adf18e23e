/*
 * Returns the resolver's current membership authority context on each call, which may be null.
 */
package ai.prileno.keyboard.app

internal class MembershipPaymentContextProvider(private val resolver: AndroidMembershipAuthorityResolver) : () -> AndroidMembershipAuthorityContext? {
    override fun invoke(): AndroidMembershipAuthorityContext? {
        return resolver.current()
    }
}
