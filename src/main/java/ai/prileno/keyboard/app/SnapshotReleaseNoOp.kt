package ai.prileno.keyboard.app

/**
 * A release callback that does nothing and holds no state.
 */
private object SnapshotReleaseNoOp : () -> Unit {
    override fun invoke() = Unit
}
