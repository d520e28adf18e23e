package ai.prileno.keyboard.app.productaction

/** Result of comparing already applied text with a final text. */
sealed interface FinalReconciliation {
    data object AlreadyEquivalent : FinalReconciliation
    /**
     * Holds only the part of the final text that follows the already applied text.
     */
    data class AppendSuffix(val text: String) : FinalReconciliation
    data class Mismatch(val reason: MismatchReason) : FinalReconciliation

    enum class MismatchReason {
        EmptyFinal,
        NonPrefix,
        IdentityMismatch,
        Frozen,
        AlreadyFinal,
    }
}
