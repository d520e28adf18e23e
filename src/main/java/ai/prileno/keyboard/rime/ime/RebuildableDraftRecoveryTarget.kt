package ai.prileno.keyboard.rime.ime

/**
 * Verified authority for the plain full-pinyin subset that can be losslessly rehydrated into a
 * fresh Rime context.
 *
 * Construction is private. Callers with a host-provided draft may use [fromCanonicalRawOrNull];
 * snapshots go through [fromTrustedSnapshotOrNull] so that only a replayable full-pinyin draft
 * whose composition core matches [expectedCompositionCore] acquires recovery authority.
 */
data class RebuildableDraftRecoveryTarget private constructor(
    /** Complete immutable token-body buffer. */
    val rawInput: String,
    /** Exact logical insertion point or replacement range in [rawInput]. */
    val logicalRawSelection: RawInputRange,
) {
    /**
     * The factories test these same conditions first, so invalid input returns null from them
     * instead of throwing here.
     */
    init {
        require(rawInput.isNotEmpty()) { "An empty composition does not require native rehydrate." }
        // Restricting input to lowercase ASCII letters and the separator makes scalar, UTF-8 and
        // UTF-16 offsets identical.
        require(rawInput.all { it in 'a'..'z' || it == '\'' }) {
            "Only a plain 26-key pinyin draft is losslessly rehydratable."
        }
        require(RawInputOffsetMapper.isExactRange(rawInput, logicalRawSelection)) {
            "Recovery selection is not exact in the complete raw input."
        }
    }

    /**
     * Composition core implied by replaying [rawInput] with an identity position map.
     */
    val expectedCompositionCore: ChineseCompositionSnapshot
        get() {
            // This is a getter, so the snapshot and position map are rebuilt on every access.
            val rawLength = RawInputOffsetMapper.scalarCount(rawInput)
                .let { count -> requireNotNull(count) { "Recovery raw input contains invalid UTF-16." } }
            // Under the identity map the raw input is also the display preedit, so the selection
            // carries over unchanged.
            val positionMap = CompositionPositionMap.identity(rawInput)
            return ChineseCompositionSnapshot(
                phase = ChineseCompositionPhase.REBUILDABLE_DRAFT,
                rawInput = rawInput,
                logicalRawSelection = logicalRawSelection,
                displayPreedit = rawInput,
                desiredMarkedSelection = requireNotNull(positionMap.compositionRange(logicalRawSelection)) {
                    "Identity recovery PositionMap lost an exact logical selection."
                },
                decoderQueryCaret = RawInputOffset(rawLength),
                activeSegment = null,
                positionMap = positionMap,
            )
        }

    companion object {
        /**
         * Creates host-supplied recovery authority from canonical token-body bytes, or returns
         * `null` when the raw input or selection is not losslessly rehydratable.
         */
        internal fun fromCanonicalRawOrNull(
            rawInput: String,
            logicalRawSelection: RawInputRange,
        ): RebuildableDraftRecoveryTarget? {
            // Same conditions as init, checked first so callers get null instead of an exception.
            if (rawInput.isEmpty() || rawInput.any { it !in 'a'..'z' && it != '\'' }) return null
            if (!RawInputOffsetMapper.isExactRange(rawInput, logicalRawSelection)) return null
            return RebuildableDraftRecoveryTarget(rawInput, logicalRawSelection)
        }

        /**
         * Derives recovery authority from a snapshot. In addition to the checks of
         * [fromCanonicalRawOrNull], it requires the rebuildable-draft phase, the full-pinyin domain,
         * no active segment, and the same composition core as the canonical raw buffer implies.
         */
        fun fromTrustedSnapshotOrNull(snapshot: ChineseCompositionSnapshot): RebuildableDraftRecoveryTarget? {
            // Unlike the canonical factory, this also checks phase, domain and active segment, all
            // before construction could throw.
            if (
                snapshot.phase != ChineseCompositionPhase.REBUILDABLE_DRAFT ||
                snapshot.inputDomain != ChineseCompositionInputDomain.FULL_PINYIN ||
                snapshot.rawInput.isEmpty() ||
                snapshot.activeSegment != null ||
                snapshot.rawInput.any { it !in 'a'..'z' && it != '\'' } ||
                !RawInputOffsetMapper.isExactRange(snapshot.rawInput, snapshot.logicalRawSelection)
            ) {
                return null
            }

            val target = RebuildableDraftRecoveryTarget(
                rawInput = snapshot.rawInput,
                logicalRawSelection = snapshot.logicalRawSelection,
            )
            // Passing the field checks is not enough. The snapshot's core must also equal what
            // replaying its raw buffer implies, or the result is null.
            return target.takeIf { snapshot.hasSameCompositionCoreAs(it.expectedCompositionCore) }
        }
    }
}
