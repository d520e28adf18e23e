package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason

internal sealed interface AndroidObservationProof {
    /**
     * The completion time defaults to 0 when the caller gives none. The reason is passed through
     * unchanged as authorityReason.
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
     * contentObserved false. Windowed differs only in its Windowed scope and authority and Low
     * confidence, and always reports ProofIncomplete as its reason.
     */
    fun toObservation(): AdoptionContentObservation =
        when (this) {
            is AndroidObservationProof.Unavailable ->
                AdoptionContentObservation(
                    contentDigest = "",
                    contentMatch = AdoptionContentMatch.Unobservable,
                    inputReadScope = AdoptionInputReadScope.None,
                    attributionConfidence = AdoptionAttributionConfidence.None,
                    observationCount = 1,
                    contentObserved = false,
                    authority = AdoptionObservationAuthority.Unavailable,
                    authorityReason = reason,
                    proofCompletedAtUptimeMs = proofCompletedAtUptimeMs,
                )

            is AndroidObservationProof.Windowed ->
                AdoptionContentObservation(
                    contentDigest = "",
                    contentMatch = AdoptionContentMatch.Unobservable,
                    inputReadScope = AdoptionInputReadScope.Windowed,
                    attributionConfidence = AdoptionAttributionConfidence.Low,
                    observationCount = 1,
                    contentObserved = false,
                    authority = AdoptionObservationAuthority.Windowed,
                    authorityReason = AdoptionObservationReason.ProofIncomplete,
                    proofCompletedAtUptimeMs = proofCompletedAtUptimeMs,
                )
        }
}
