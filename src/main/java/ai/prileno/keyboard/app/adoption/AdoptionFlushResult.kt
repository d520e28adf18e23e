/*
 * Counts from one flush pass, together with its overall outcome status.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionFlushResult(
    val attempted: Int,
    val acknowledged: Int,
    val deadLettered: Int,
    val retryScheduled: Int,
    val status: AdoptionFlushStatus
)
