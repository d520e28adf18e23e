/*
 * Classifies final text against already applied text as equivalent, a pure extension with its
 * suffix, or a mismatch.
 */
package ai.prileno.keyboard.app.productaction

/** The final text must equal or extend the applied text (as is or trimmed). */
object FinalReconciliationPlan {
    fun reconcile(appliedText: String, finalText: String): FinalReconciliation {
        // Checked first, so an empty final is a mismatch even when the applied text is also empty.
        if (finalText.isEmpty()) return FinalReconciliation.Mismatch(FinalReconciliation.MismatchReason.EmptyFinal)
        if (finalText == appliedText) return FinalReconciliation.AlreadyEquivalent
        if (finalText.startsWith(appliedText)) {
            // For example, applied "ab" and final "abc" yield AppendSuffix("c").
            return FinalReconciliation.AppendSuffix(finalText.drop(appliedText.length))
        }
        // Retries with whitespace trimmed from both ends of the applied text, so applied " hi "
        // and final "hi there" yield AppendSuffix(" there").
        val displayedTrimmed = appliedText.trim()
        if (finalText == displayedTrimmed) return FinalReconciliation.AlreadyEquivalent
        if (finalText.startsWith(displayedTrimmed)) {
            return FinalReconciliation.AppendSuffix(finalText.drop(displayedTrimmed.length))
        }
        return FinalReconciliation.Mismatch(FinalReconciliation.MismatchReason.NonPrefix)
    }
}
