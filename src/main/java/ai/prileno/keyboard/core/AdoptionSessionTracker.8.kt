package ai.prileno.keyboard.core

/**
 * Being an object, this is one instance per process, so any state it keeps is shared by every
 * caller. ContentState is a data class with var fields and mutable collections, so its equals and
 * hashCode change whenever it is mutated.
 */
object AdoptionSessionTracker {
    // Mutable per-content state: revision, generated text details, phase, pending sends
    // and the bookkeeping sets for split inserts and operation rollbacks.
    private data class ContentState(
        val contentInstanceId: String,
        var contentRevisionId: String,
        var productLifecycleRevision: Long,
        var sourceText: String?,
        var generatedLength: Int,
        var generatedTextFingerprint: String,
        var contentPhase: AdoptionContentPhase,
        var editStarted: Boolean = false,
        var lastObservation: AdoptionContentObservation? = null,
        var pendingDirectSend: AdoptionDirectSendToken? = null,
        var pendingSplitSend: AdoptionSplitSendToken? = null,
        val preparedSplitSegments: MutableMap<Int, AdoptionSplitSegmentToken> = mutableMapOf(),
        val resolvedSplitInsertOperations: MutableSet<String> = mutableSetOf(),
        val successfulSplitInsertOperations: MutableSet<String> = mutableSetOf(),
        val committedSplitSendIntentOperations: MutableSet<String> = mutableSetOf(),
        val abortedSplitSendIntentOperations: MutableSet<String> = mutableSetOf(),
        val preparedOperationRollbacks: MutableMap<String, AdoptionOperationRollbackToken> = mutableMapOf(),
        val resolvedOperationRollbacks: MutableSet<String> = mutableSetOf()
    )
}
