package ai.prileno.keyboard.app

/**
 * A transition callback with no effect; safe to share as one object.
 */
private object SurfaceTransitionNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
