/*
 * Holds one immutable composition state, including raw input, displayed preedit, the selections in
 * each and the position map between them, along with candidates and paging data. The init block
 * rejects any combination where offsets do not fall exactly inside their text, the map belongs to
 * other strings, or the decoder caret is not at the raw end. Rebuildable drafts must also show the
 * raw input unchanged through an identity map. The methods only read this state. They translate
 * selections through the map, ask the expanded pool for more candidates, and choose the text to
 * commit for each input domain.
 */
package ai.prileno.keyboard.rime.ime

/**
 * Immutable snapshot of one visible composition generation.
 *
 * The snapshot also owns [candidates] and their paging state.
 */
data class ChineseCompositionSnapshot(
    val phase: ChineseCompositionPhase = ChineseCompositionPhase.REBUILDABLE_DRAFT,
    val inputDomain: ChineseCompositionInputDomain = ChineseCompositionInputDomain.FULL_PINYIN,
    val rawInput: String = "",
    val logicalRawSelection: RawInputRange = RawInputRange.collapsed(RawInputOffset(0)),
    val displayPreedit: String = "",
    val desiredMarkedSelection: CompositionUtf16Range =
        CompositionUtf16Range.collapsed(CompositionUtf16Offset(0)),
    /** Position in [rawInput] where the decoder places its caret; always the raw end. */
    val decoderQueryCaret: RawInputOffset = RawInputOffset(0),
    /** Segment overlay within [rawInput], if any. */
    val activeSegment: RawInputRange? = null,
    val positionMap: CompositionPositionMap = CompositionPositionMap.EMPTY,
    val candidates: List<ChineseCandidate> = emptyList(),
    val generation: Int = 0,
    val expandedCandidatePool: ChineseExpandedCandidatePool = ChineseExpandedCandidatePool.EMPTY,
    val candidatePage: ChineseCandidatePage = ChineseCandidatePage.EMPTY,
    val candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL
) {
    /**
     * Checks run in order, so the first broken rule sets the error message, and construction
     * throws IllegalArgumentException.
     */
    init {
        // Raw offsets count scalars, not UTF-16 units. A null count means the text is malformed,
        // and construction stops before any offset check.
        val rawEnd = RawInputOffset(
            requireNotNull(RawInputOffsetMapper.scalarCount(rawInput)) {
                "rawInput contains invalid UTF-16."
            }
        )
        require(RawInputOffsetMapper.isExactRange(rawInput, logicalRawSelection)) {
            "logicalRawSelection is not exact in this snapshot's rawInput."
        }
        // Exactness is checked before equality, so an offset outside the text fails with this
        // message rather than the raw-end message below.
        require(RawInputOffsetMapper.utf16Index(rawInput, decoderQueryCaret) != null) {
            "decoderQueryCaret is not exact in this snapshot's rawInput."
        }
        // For example, rawInput "nihao" has rawEnd 5, so only decoderQueryCaret 5 passes, whatever
        // the phase or selection.
        require(decoderQueryCaret == rawEnd) {
            "The decoder query caret must stay at raw end in every composition phase."
        }
        require(
            activeSegment == null ||
                RawInputOffsetMapper.isExactRange(rawInput, activeSegment)
        ) {
            "activeSegment is not exact in this snapshot's rawInput."
        }
        require(
            isExactCompositionRange(displayPreedit, desiredMarkedSelection)
        ) {
            "desiredMarkedSelection is not exact in this snapshot's displayPreedit."
        }
        // Comparing the map's own copies of both strings rejects a map built for earlier text,
        // whose offsets would point at the wrong characters.
        require(
            positionMap.rawInput == rawInput &&
                positionMap.displayPreedit == displayPreedit
        ) {
            "PositionMap is stale or belongs to different snapshot text."
        }
        // Only drafts need these extra checks. Other phases may show a preedit that differs from
        // the raw input, with any consistent map.
        if (phase == ChineseCompositionPhase.REBUILDABLE_DRAFT) {
            require(displayPreedit == rawInput) {
                "A rebuildable draft must publish the exact compact raw input."
            }
            require(positionMap == CompositionPositionMap.identity(rawInput)) {
                "A rebuildable draft must publish the complete identity PositionMap."
            }
            // With an identity map over "nihao", raw selection 2..4 must appear as marked
            // selection 2..4.
            require(
                positionMap.compositionRange(logicalRawSelection) == desiredMarkedSelection
            ) {
                "A rebuildable draft's raw and marked selections must name the same identity range."
            }
        }
    }

    /**
     * Delegates to the position map and returns null when it finds no raw range matching the
     * marked selection.
     */
    fun rawRange(matchingMarkedSelection: CompositionUtf16Range): RawInputRange? =
        positionMap.rawRange(matchingMarkedSelection)

    /**
     * Returns the request for more expanded candidates after [after], or null when the
     * expanded pool needs none.
     */
    fun loadMoreRequest(after: ChineseCandidateID): ChineseCandidateLoadMoreRequest? =
        expandedCandidatePool.loadMoreRequest(after, generation, candidateSnapshotRevision)

    /**
     * Builds the full request only to test it against null, so it costs the same as
     * loadMoreRequest.
     */
    fun shouldLoadMoreExpandedCandidates(after: ChineseCandidateID): Boolean =
        loadMoreRequest(after) != null

    /**
     * Empty composition text yields null rather than "", so callers can tell there is nothing to
     * commit.
     */
    fun compositionTextCommitOrNull(): String? = when (inputDomain) {
        ChineseCompositionInputDomain.FULL_PINYIN -> rawInput.takeIf(String::isNotEmpty)
        ChineseCompositionInputDomain.T9 -> {
            // T9 commits the text the user sees, not the raw input. The result is null when no T9
            // source can be built from this snapshot or its visible text is empty.
            T9CompositionSource.from(this)?.visibleText.takeIf { !it.isNullOrEmpty() }
        }
    }

    /**
     * Compares the immutable composition inputs.
     * Excludes [generation], [candidateSnapshotRevision], expanded-pool state, and
     * the candidate/page payloads themselves.
     */
    fun hasSameCompositionCoreAs(other: ChineseCompositionSnapshot): Boolean =
        phase == other.phase &&
            inputDomain == other.inputDomain &&
            rawInput == other.rawInput &&
            logicalRawSelection == other.logicalRawSelection &&
            displayPreedit == other.displayPreedit &&
            desiredMarkedSelection == other.desiredMarkedSelection &&
            decoderQueryCaret == other.decoderQueryCaret &&
            activeSegment == other.activeSegment &&
            positionMap == other.positionMap

    companion object {
        /**
         * The all-default snapshot goes through the same init checks as any other.
         */
        val EMPTY = ChineseCompositionSnapshot()
    }
}
