/*
 * Bundles an insertion decision with optional text to delete, commit and remember next.
 */
package ai.prileno.keyboard.app

internal data class OpeningCandidateInsertionResult(
    val decision: OpeningCandidateInsertionDecision,
    val deleteBeforeCommitText: String?,
    val commitText: String?,
    val nextInsertedCandidateText: String?,
)
