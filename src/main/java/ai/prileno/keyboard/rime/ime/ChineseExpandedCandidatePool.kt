/*
 * Holds a capped list of expanded Chinese candidates and decides when another page should be
 * requested. The constructor clamps the cap to at least zero, trims the candidates to that cap and
 * drops hasMore once the cap is reached. nextStartIndex then points at the first slot not yet
 * loaded. loadMoreRequest returns a request only when more can be loaded, the anchor ID comes from
 * the RIME list with the same generation and snapshot revision, the anchor is present with
 * matching text, and it sits inside the last window of loaded entries.
 */
package ai.prileno.keyboard.rime.ime

class ChineseExpandedCandidatePool(
    candidates: List<ChineseCandidate> = emptyList(),
    val batchSize: Int = 0,
    hasMore: Boolean = false,
    maximumCandidateCount: Int = ChineseCandidateLoadingPolicy.MAXIMUM_EXPANDED_CANDIDATE_COUNT,
) {
    val maximumCandidateCount: Int = maximumCandidateCount.coerceAtLeast(0)
    val candidates: List<ChineseCandidate> = candidates.take(this.maximumCandidateCount)
    /**
     * hasMore is forced to false once the list is full, so a full pool never asks for more.
     */
    val hasMore: Boolean = hasMore && this.candidates.size < this.maximumCandidateCount
    val nextStartIndex: Int get() = candidates.size
    val remainingCandidateCapacity: Int get() = (maximumCandidateCount - candidates.size).coerceAtLeast(0)

    fun loadMoreRequest(
        after: ChineseCandidateID,
        generation: Int,
        candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL,
        threshold: Int = ChineseCandidateLoadingPolicy.LOAD_MORE_THRESHOLD,
    ): ChineseCandidateLoadMoreRequest? {
        if (!hasMore || remainingCandidateCapacity <= 0) return null
        if (after.source != ChineseCandidateSource.RIME_LIST || after.generation != generation || after.candidateSnapshotRevision != candidateSnapshotRevision) {
            return null
        }
        // An anchor whose ID is absent from the pool, or whose text no longer matches, counts as
        // stale.
        if (candidates.none { it.id == after && it.text == after.stableText }) return null
        // A non-positive batch size leaves the threshold unclamped.
        val window = if (batchSize > 0) threshold.coerceAtMost(batchSize) else threshold
        // Example: with 50 loaded, a batch size of 20 and a threshold of 10, the window is 10, so
        // anchors at index 40 or above are near the end.
        val nearEnd = after.index >= (nextStartIndex - window).coerceAtLeast(0)
        if (!nearEnd) return null
        return ChineseCandidateLoadMoreRequest(
            generation = generation,
            nextStartIndex = nextStartIndex,
            candidateSnapshotRevision = candidateSnapshotRevision,
        )
    }

    /**
     * Equality and hashing use the trimmed and clamped values, so pools built from different raw
     * arguments can be equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ChineseExpandedCandidatePool &&
            other.candidates == candidates &&
            other.batchSize == batchSize &&
            other.hasMore == hasMore &&
            other.maximumCandidateCount == maximumCandidateCount
    }

    override fun hashCode(): Int {
        return ((candidates.hashCode() * 31 + batchSize) * 31 + hasMore.hashCode()) * 31 + maximumCandidateCount
    }

    override fun toString(): String {
        return "ChineseExpandedCandidatePool(count=${candidates.size}, batchSize=$batchSize, hasMore=$hasMore, max=$maximumCandidateCount)"
    }

    companion object {
        val EMPTY = ChineseExpandedCandidatePool()
    }
}
