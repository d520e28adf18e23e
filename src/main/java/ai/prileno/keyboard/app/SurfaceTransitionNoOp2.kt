package ai.prileno.keyboard.app

/**
 * Another transition callback with no effect; it keeps no state.
 */
private object SurfaceTransitionNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
