/*
 * Singleton no-argument action that does nothing, for any slot that needs a () -> Unit.
 */
package ai.prileno.keyboard.app

internal object AdoptionRemoteDrainPolicyNoOp : () -> Unit {
    override fun invoke() = Unit
}
