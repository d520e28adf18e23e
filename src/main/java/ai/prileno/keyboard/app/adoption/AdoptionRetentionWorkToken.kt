/*
 * Identifies one queued retention run by storage generation and schedule epoch, validated like the
 * snapshot's fields.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionRetentionWorkToken(
    val storageGeneration: String,
    val scheduleEpoch: Long,
) {
    init {
        requireRetentionIdentifier("storageGeneration", storageGeneration)
        require(scheduleEpoch >= 0L) { "scheduleEpoch must not be negative" }
    }
}
