/*
 * Wraps a host observation whose typed proof may be absent.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AndroidObservationProof

data class AdoptionDirectHostObservation(
    val typedProof: AndroidObservationProof?,
)
