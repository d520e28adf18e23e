/*
 * Holds one observation of the final text: the match outcome, the read scope and authority behind
 * it, and optional ratio, length and timing details. The init block rejects inconsistent
 * combinations at construction by throwing IllegalArgumentException, so every instance already
 * meets its scope and authority rules.
 */
package ai.prileno.keyboard.core

data class AdoptionContentObservation(
    val finalText: String,
    val contentMatch: AdoptionContentMatch,
    val observationScope: AdoptionInputReadScope,
    val attributionConfidence: AdoptionAttributionConfidence,
    val retainedRatioPermille: Int? = null,
    val normalizationVersion: Int = 1,
    val anchorMatch: Boolean? = null,
    val ownedSpanMatch: Boolean? = null,
    val observationAuthority: AdoptionObservationAuthority? = null,
    val observationReason: AdoptionObservationReason? = null,
    val proofCompletedAtUptimeMs: Long? = null,
    val currentLengthOverride: Int? = null,
    val generatedLengthOverride: Int? = null,
) {
    init {
        // The ratio is in permille, so 0 to 1000; for example, 750 means three quarters retained.
        require(retainedRatioPermille == null || retainedRatioPermille in 0..1000)
        require(normalizationVersion >= 1)
        // Reading nothing forces Unobservable, so scope None with Exact throws.
        require(observationScope != AdoptionInputReadScope.None || contentMatch == AdoptionContentMatch.Unobservable)
        require(proofCompletedAtUptimeMs == null || proofCompletedAtUptimeMs >= 0L)
        require(currentLengthOverride == null || currentLengthOverride >= 0)
        require(generatedLengthOverride == null || generatedLengthOverride >= 0)
        // Whole-editor or whole-segment authority needs a full read; a null authority passes all
        // three authority checks.
        require(
            observationAuthority != AdoptionObservationAuthority.FullEditor &&
                observationAuthority != AdoptionObservationAuthority.FullSegment ||
                observationScope == AdoptionInputReadScope.Full,
        )
        require(
            observationAuthority != AdoptionObservationAuthority.Windowed ||
                observationScope == AdoptionInputReadScope.Windowed,
        )
        require(
            observationAuthority != AdoptionObservationAuthority.Unavailable ||
                observationScope == AdoptionInputReadScope.None,
        )
    }
}
