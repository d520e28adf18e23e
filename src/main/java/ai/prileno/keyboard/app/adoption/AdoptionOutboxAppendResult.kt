/*
 * Reports one event's id, its append disposition and its client sequence number.
 */
package ai.prileno.keyboard.app.adoption

internal data class AdoptionOutboxAppendResult(
    val eventId: String,
    val disposition: AdoptionOutboxAppendDisposition,
    val clientSequence: Long,
)
