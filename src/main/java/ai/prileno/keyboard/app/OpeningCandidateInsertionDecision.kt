package ai.prileno.keyboard.app

/**
 * Outcome of OpeningCandidateInsertionPlan.plan; both Reject values carry no text to insert.
 */
internal enum class OpeningCandidateInsertionDecision {
    Insert,
    ReplacePrevious,
    RejectStaleHostText,
    RejectBlankCandidate,
}
