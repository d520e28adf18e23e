/*
 * Three-way outcome of a permit dispatch: enqueued, stale or idle.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionDrainPermitDispatchResult {
    Enqueued,
    Stale,
    Idle,
}
