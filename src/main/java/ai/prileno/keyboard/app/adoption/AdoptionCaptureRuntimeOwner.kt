/*
 * Retires an owner on its lane, then settles an abandon action for it.
 */
package ai.prileno.keyboard.app.adoption

import java.util.concurrent.atomic.AtomicBoolean

internal class AdoptionCaptureRuntimeOwner(
    private val lane: AdoptionCaptureLane,
    val owner: AdoptionCaptureOwner,
    private val abandonOnLane: () -> Unit,
) {
    private val retired = AtomicBoolean(false)

    fun retire() {
        // Only the first call, even across threads, passes this guard.
        if (!retired.compareAndSet(false, true)) return
        lane.retire(owner)
        lane.settle(owner, abandonOnLane)
    }
}
