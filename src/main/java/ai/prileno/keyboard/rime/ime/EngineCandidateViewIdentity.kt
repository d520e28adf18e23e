/*
 * Captures the parts of a composition snapshot that shape the candidate view as one comparable
 * value. Two identities are equal only when phase, input, caret, segment, generation, both
 * candidate lists, the expanded pool's paging fields and the page all match.
 */
package ai.prileno.keyboard.rime.ime

/**
 * The private constructor leaves from as the only way to build one, so every instance mirrors a
 * snapshot.
 */
internal data class EngineCandidateViewIdentity private constructor(
    val phase: ChineseCompositionPhase,
    val inputDomain: ChineseCompositionInputDomain,
    val rawInput: String,
    val decoderQueryCaret: RawInputOffset,
    val activeSegment: RawInputRange?,
    val generation: Int,
    val currentCandidates: List<EngineCandidateViewEntry>,
    val expandedCandidates: List<EngineCandidateViewEntry>,
    val expandedBatchSize: Int,
    val expandedHasMore: Boolean,
    val expandedMaximumCount: Int,
    val candidatePage: ChineseCandidatePage,
) {
    companion object {
        /**
         * Maps each current and expanded candidate to an entry in order; pool sizes are copied
         * unchanged.
         */
        fun from(snapshot: ChineseCompositionSnapshot): EngineCandidateViewIdentity {
            return EngineCandidateViewIdentity(
                phase = snapshot.phase,
                inputDomain = snapshot.inputDomain,
                rawInput = snapshot.rawInput,
                decoderQueryCaret = snapshot.decoderQueryCaret,
                activeSegment = snapshot.activeSegment,
                generation = snapshot.generation,
                currentCandidates = snapshot.candidates.map(::EngineCandidateViewEntry),
                expandedCandidates = snapshot.expandedCandidatePool.candidates
                    .map(::EngineCandidateViewEntry),
                expandedBatchSize = snapshot.expandedCandidatePool.batchSize,
                expandedHasMore = snapshot.expandedCandidatePool.hasMore,
                expandedMaximumCount = snapshot.expandedCandidatePool.maximumCandidateCount,
                candidatePage = snapshot.candidatePage,
            )
        }
    }
}
