/*
 * Forwards each drain schedule snapshot directly to the drain process to publish as its schedule
 * permit, working the same way as the retention-permit adapter.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.adoption.AdoptionDrainScheduleSnapshot
import ai.prileno.keyboard.app.adoption.AndroidAdoptionDrainProcess

internal class CurrentAdoptionCompositionSchedulePermit(
    private val drainProcess: AndroidAdoptionDrainProcess,
) : (AdoptionDrainScheduleSnapshot) -> Unit {
    override fun invoke(snapshot: AdoptionDrainScheduleSnapshot) {
        drainProcess.publishSchedulePermit(snapshot)
    }
}
