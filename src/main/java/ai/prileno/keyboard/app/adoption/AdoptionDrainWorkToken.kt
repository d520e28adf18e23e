package ai.prileno.keyboard.app.adoption

/** Non-secret capture that fences delayed WorkManager input against storage replacement. */
data class AdoptionDrainWorkToken(
    val storageGeneration: String,
    val scheduleEpoch: Long,
) {
    init {
        requireValidOpaqueIdentifier("storageGeneration", storageGeneration)
        // Zero is a valid epoch; the decoder turns a missing epoch into -1, which never reaches
        // here.
        require(scheduleEpoch >= 0L) {
            "scheduleEpoch must not be negative"
        }
    }
}
