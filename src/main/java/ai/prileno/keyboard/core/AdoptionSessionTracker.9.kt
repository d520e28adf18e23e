package ai.prileno.keyboard.core

class AdoptionSessionTracker {
    private var presentation: PresentationState? = null

    /**
     * settled is a constructor property, so setting it changes this state's equals and hashCode.
     */
    private data class LifecycleInsertState(
        val token: AdoptionLifecycleInsertToken,
        val presentation: AdoptionLifecyclePresentationToken,
        val candidate: AdoptionCandidate?,
        val contentInstanceId: String,
        val contentRevisionId: String,
        val productLifecycleRevision: Long,
        val replacedContentInstanceId: String?,
        val sourceText: String,
        val generatedTextFingerprint: String,
        val trigger: AdoptionInsertTrigger,
        val phase: AdoptionContentPhase,
        var settled: Boolean = false
    )

    /**
     * The var flags belong to the generated equals and hashCode, so setting any of them changes
     * both.
     */
    private data class LifecyclePresentationState(
        val token: AdoptionLifecyclePresentationToken,
        val resultCount: Int,
        val presentationKind: AdoptionPresentationKind,
        val candidates: Map<String, AdoptionCandidate>,
        var hostInputContentInstanceId: String?,
        val phase: AdoptionContentPhase,
        val finalReceived: Boolean,
        var committed: Boolean = false,
        var impressed: Boolean = false,
        var frozen: Boolean = false,
        var terminal: Boolean = false
    )

    /**
     * Data-class key: observations match only when actionId, actionOrdinal and role are all equal.
     */
    private data class ObservedActionKey(
        val actionId: String,
        val actionOrdinal: Long,
        val role: AdoptionActionRole
    )
}
