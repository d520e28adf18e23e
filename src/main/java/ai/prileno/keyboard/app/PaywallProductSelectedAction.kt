/*
 * Private product-selection callback that ignores the given product and does nothing.
 */
package ai.prileno.keyboard.app

private object PaywallProductSelectedAction : (AndroidMembershipProduct) -> Unit {
    override fun invoke(product: AndroidMembershipProduct) = Unit
}
