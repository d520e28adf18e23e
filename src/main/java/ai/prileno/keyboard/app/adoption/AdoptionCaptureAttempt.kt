/*
 * Gives a Long attempt id a distinct type without boxing where possible.
 */
package ai.prileno.keyboard.app.adoption

@JvmInline
internal value class AdoptionCaptureAttempt(
    val id: Long,
)
