/*
 * Lists the outcomes of dispatching a retention permit: enqueued, cancelled or stale.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionRetentionPermitDispatchResult {
    Enqueued,
    Cancelled,
    Stale,
}
