/*
 * Kind of patch candidate, derived from the identity subtype.
 */
package ai.prileno.keyboard.rime

enum class RimePatchCandidateRole {
    TARGET,
    PREVIOUS,
    BASE
}
