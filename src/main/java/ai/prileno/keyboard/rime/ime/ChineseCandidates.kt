/*
 * Builds a CandidateToken from a candidate ID plus the caller's session id and engine epoch,
 * carrying over its snapshot revision and index.
 */
package ai.prileno.keyboard.rime.ime

fun ChineseCandidateID.toCandidateToken(
    documentSessionId: String,
    engineEpoch: Long,
): CandidateToken = CandidateToken(
    documentSessionId = DocumentSessionId(documentSessionId),
    engineEpoch = EngineEpoch(engineEpoch),
    candidateSnapshotRevision = candidateSnapshotRevision,
    namespace = when (source) {
        // The when covers each enum value, so adding a source fails to compile until it is mapped
        // here.
        ChineseCandidateSource.RIME_PAGE -> CandidateIndexNamespace.CURRENT_PAGE
        ChineseCandidateSource.RIME_LIST -> CandidateIndexNamespace.GLOBAL_LIST
    },
    engineIndex = index,
)
