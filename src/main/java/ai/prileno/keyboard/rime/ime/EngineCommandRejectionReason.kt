/*
 * Lists why an engine command was turned away, carried by EngineCommandOutcome.Rejected.
 */
package ai.prileno.keyboard.rime.ime

enum class EngineCommandRejectionReason {
    STALE_CANDIDATE,
    STALE_COMPOSITION,
    INVALID_CANDIDATE,
    INVALID_OFFSET,
    UNMAPPABLE_POSITION,
    UNSUPPORTED_COMPOSITION_EDIT,
    NATIVE_REJECTED,
}
