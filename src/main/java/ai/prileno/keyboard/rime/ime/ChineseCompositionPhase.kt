package ai.prileno.keyboard.rime.ime

/** Composition editing phase. */
enum class ChineseCompositionPhase {
    /**
     * A composition is in exactly one of these two phases.
     */
    REBUILDABLE_DRAFT,
    NATIVE_OWNED_PARTIAL,
}
