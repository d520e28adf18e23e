package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason

sealed interface AndroidObservationProof {
    /**
     * The completion time defaults to 0 when the caller gives none. The reason is passed through
     * unchanged as observationReason.
     */
    data class Unavailable(
        val reason: AdoptionObservationReason,
        val proofCompletedAtUptimeMs: Long = 0L,
    ) : AndroidObservationProof

    data class Windowed(
        val proofCompletedAtUptimeMs: Long,
    ) : AndroidObservationProof

    /**
     * Neither variant reads content: each yields a single observation with match Unobservable and
     * anchorMatch false. Windowed differs only in its Windowed scope and authority and Low
     * confidence, and always reports ProofIncomplete as its reason.
     */
    fun toObservation(): AdoptionContentObservation =
        when (this) {
            is AndroidObservationProof.Unavailable ->
                AdoptionContentObservation(
                    finalText = "",
                    contentMatch = AdoptionContentMatch.Unobservable,
                    observationScope = AdoptionInputReadScope.None,
                    attributionConfidence = AdoptionAttributionConfidence.None,
                    normalizationVersion = 1,
                    anchorMatch = false,
                    observationAuthority = AdoptionObservationAuthority.Unavailable,
                    observationReason = reason,
                    proofCompletedAtUptimeMs = proofCompletedAtUptimeMs,
                )

            is AndroidObservationProof.Windowed ->
                AdoptionContentObservation(
                    finalText = "",
                    contentMatch = AdoptionContentMatch.Unobservable,
                    observationScope = AdoptionInputReadScope.Windowed,
                    attributionConfidence = AdoptionAttributionConfidence.Low,
                    normalizationVersion = 1,
                    anchorMatch = false,
                    observationAuthority = AdoptionObservationAuthority.Windowed,
                    observationReason = AdoptionObservationReason.ProofIncomplete,
                    proofCompletedAtUptimeMs = proofCompletedAtUptimeMs,
                )
        }
}
