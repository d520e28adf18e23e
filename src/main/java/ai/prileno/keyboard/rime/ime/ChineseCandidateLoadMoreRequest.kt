/*
 * Requests candidates starting at nextStartIndex for a given generation and snapshot revision.
 */
package ai.prileno.keyboard.rime.ime

data class ChineseCandidateLoadMoreRequest(
    val generation: Int,
    val nextStartIndex: Int,
    val candidateSnapshotRevision: CandidateSnapshotRevision = CandidateSnapshotRevision.INITIAL,
)
