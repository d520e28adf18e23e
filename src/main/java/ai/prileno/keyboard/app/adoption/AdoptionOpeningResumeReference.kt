package ai.prileno.keyboard.app.adoption

/** Versioned reference to a resume checkpoint by its wire identifier. */
data class AdoptionOpeningResumeReference(
    val version: Int = CURRENT_VERSION,
    val resumeId: String,
) {
    init {
        // Only version 1 is accepted; any other version fails construction.
        require(version == CURRENT_VERSION)
        requireResumeWireId(resumeId, "resumeId")
    }

    companion object {
        const val CURRENT_VERSION = 1
    }
}
