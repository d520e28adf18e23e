/*
 * Holds one observed keyboard action as an immutable record tied to a content revision, host
 * outcome and epoch counters. The init block throws IllegalArgumentException on any out-of-range
 * field, so every constructed instance has already passed these checks.
 */
package ai.prileno.keyboard.core

/**
 * An action observed at the keyboard boundary together with the content
 * revision and host outcome it applies to. Split roles require the split
 * run, manifest, segment revision and editor fence identifiers.
 */
data class AdoptionObservedAction(
    val actionId: String,
    val actionOrdinal: Long,
    val role: AdoptionActionRole,
    val contentInstanceId: String,
    val contentRevisionId: String,
    val contentPhase: AdoptionContentPhase,
    val hostOutcome: AdoptionObservedHostOutcome,
    val intentOccurredAtUptimeMs: Long,
    val hostInvokingAtUptimeMs: Long,
    val connectionEpoch: Long,
    val productMutationEpoch: Long,
    val productLifecycleRevision: Long,
    val promotionId: String? = null,
    /**
     * Product operation target. Defaults to [actionId].
     */
    val operationId: String = actionId,
    val sendOperationId: String = actionId,
    val segmentIndex: Int = 0,
    val segmentCount: Int = 1,
    val splitRunId: String? = null,
    val manifestDigest: String? = null,
    val segmentRevisionId: String? = null,
    val editorFenceId: String? = null,
) {
    init {
        require(actionId.isNotBlank())
        require(actionOrdinal >= 1L)
        require(contentInstanceId.isNotBlank())
        require(contentRevisionId.isNotBlank())
        require(intentOccurredAtUptimeMs >= 0L)
        // Intent must strictly precede host invocation: 100 then 100 fails, 100 then 101 passes.
        require(hostInvokingAtUptimeMs > intentOccurredAtUptimeMs)
        require(connectionEpoch >= 0L)
        require(productMutationEpoch >= 0L)
        require(productLifecycleRevision >= 1L)
        require(promotionId == null || promotionId.isNotBlank())
        // Both ids default to actionId, already checked nonblank above, so only explicit values
        // can fail here.
        require(operationId.isNotBlank())
        require(sendOperationId.isNotBlank())
        require(segmentIndex >= 0)
        require(segmentCount >= 1)
        // With segmentCount 3, valid indices are 0 to 2; the defaults 0 and 1 describe one unsplit
        // segment.
        require(segmentIndex < segmentCount)
        if (role == AdoptionActionRole.SplitInsert || role == AdoptionActionRole.SplitReturn) {
            // A null id yields null, and null == true is false, so both null and blank ids fail.
            require(splitRunId?.isNotBlank() == true)
            require(manifestDigest?.isNotBlank() == true)
            require(segmentRevisionId?.isNotBlank() == true)
            require(editorFenceId?.isNotBlank() == true)
        }
    }
}
