/*
 * A single stateless callback that does nothing when invoked.
 */
package ai.prileno.keyboard.app

internal object MainActivityPlusMembershipNoOp : () -> Unit {
    override fun invoke() = Unit
}
