/*
 * Either carries the host text before the cursor or records that it could not be observed.
 */
package ai.prileno.keyboard.app.surface

sealed interface OpeningAdoptionHostFenceProof {
    data class Available(val beforeCursor: String) : OpeningAdoptionHostFenceProof
    data object Unobservable : OpeningAdoptionHostFenceProof
}
