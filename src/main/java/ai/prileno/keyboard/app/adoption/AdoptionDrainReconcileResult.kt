/*
 * Outcome of reconciling after a run; each variant, whether scheduled, idle or stale, carries the
 * schedule snapshot for callers to inspect.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainReconcileResult {
    data class Scheduled(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainReconcileResult

    data class Idle(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainReconcileResult

    data class Stale(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainReconcileResult
}
