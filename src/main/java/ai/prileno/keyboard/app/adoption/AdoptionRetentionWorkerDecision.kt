/*
 * Outcome a retention run reports: done, or to be retried.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionRetentionWorkerDecision {
    Success,
    Retry,
}
