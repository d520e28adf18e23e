package ai.prileno.keyboard.rime

/**
 * Each identity subclass maps to exactly one role.
 */
internal enum class RimePatchCandidateRole {
    TARGET,
    PREVIOUS,
    BASE
}
