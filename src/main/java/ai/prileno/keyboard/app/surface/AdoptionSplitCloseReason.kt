package ai.prileno.keyboard.app.surface

/**
 * Reasons for closing an active split send; [wireValue] is the serialized form.
 */
internal enum class AdoptionSplitCloseReason(val wireValue: String) {
    /**
     * Each wireValue is the serialized form, so renaming an entry must keep its string.
     */
    Completed("completed"),
    Failed("failed"),
    ContextLost("context_lost"),
}
