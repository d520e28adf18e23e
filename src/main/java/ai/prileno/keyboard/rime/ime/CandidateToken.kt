/*
 * Ties a non-negative engine candidate index to the session, engine epoch and snapshot revision it
 * came from; isCurrent matches only those three against live values, ignoring namespace and index.
 */
package ai.prileno.keyboard.rime.ime

data class CandidateToken internal constructor(
    val documentSessionId: DocumentSessionId,
    val engineEpoch: EngineEpoch,
    val candidateSnapshotRevision: CandidateSnapshotRevision,
    val namespace: CandidateIndexNamespace,
    val engineIndex: Int,
) {
    init {
        require(engineIndex >= 0) { "CandidateToken engineIndex must be non-negative." }
    }

    fun isCurrent(
        documentSessionId: DocumentSessionId,
        engineEpoch: EngineEpoch,
        candidateSnapshotRevision: CandidateSnapshotRevision,
    ): Boolean =
        this.documentSessionId == documentSessionId &&
            this.engineEpoch == engineEpoch &&
            this.candidateSnapshotRevision == candidateSnapshotRevision
}
