/*
 * Identifies a candidate by source, index and text, plus a generation and snapshot revision that
 * default to zero; as a data class, two IDs are equal only when all five fields match.
 */
package ai.prileno.keyboard.rime.ime

data class ChineseCandidateID(
    val source: ChineseCandidateSource,
    val index: Int,
    val stableText: String,
    val generation: Int = 0,
    val candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL,
) {
    companion object {
        /**
         * rimePage and rimeList differ only in the source they stamp, so the same index and text
         * under the page and list sources give unequal IDs.
         */
        fun rimePage(
            index: Int,
            text: String,
            generation: Int = 0,
            candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL,
        ) = ChineseCandidateID(
            ChineseCandidateSource.RIME_PAGE,
            index,
            text,
            generation = generation,
            candidateSnapshotRevision = candidateSnapshotRevision,
        )

        fun rimeList(
            index: Int,
            text: String,
            generation: Int = 0,
            candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL,
        ) = ChineseCandidateID(
            ChineseCandidateSource.RIME_LIST,
            index,
            text,
            generation = generation,
            candidateSnapshotRevision = candidateSnapshotRevision,
        )
    }
}
