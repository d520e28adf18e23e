package ai.prileno.keyboard.app

/**
 * A transition callback that does nothing; stateless, so one shared object.
 */
private object SurfaceTransitionNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
