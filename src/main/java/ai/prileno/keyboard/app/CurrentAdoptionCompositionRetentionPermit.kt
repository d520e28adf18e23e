/*
 * Forwards each retention schedule snapshot directly to the drain process, which publishes it as
 * the retention permit; this adapter adds no checks or state.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.adoption.AdoptionRetentionScheduleSnapshot
import ai.prileno.keyboard.app.adoption.AndroidAdoptionDrainProcess

internal class CurrentAdoptionCompositionRetentionPermit(
    private val drainProcess: AndroidAdoptionDrainProcess,
) : (AdoptionRetentionScheduleSnapshot) -> Unit {
    override fun invoke(snapshot: AdoptionRetentionScheduleSnapshot) {
        drainProcess.publishRetentionPermit(snapshot)
    }
}
