package ai.prileno.keyboard.app

internal object OpeningCandidateInsertionPlan {
    fun plan(
        candidateText: String,
        punctuationMode: String?,
        lastInsertedCandidateText: String?,
        hostTextBeforeCursor: String?,
    ): OpeningCandidateInsertionResult {
        // The candidate is trimmed before formatting. If it is still blank afterwards, it is
        // rejected and the last inserted text is kept.
        val cleanCandidate = GeneratedTextPunctuationFormatter.formatFinalText(
            candidateText.trim(),
            punctuationMode,
        ).takeIf { it.isNotBlank() }
            ?: return OpeningCandidateInsertionResult(
                OpeningCandidateInsertionDecision.RejectBlankCandidate,
                null,
                null,
                lastInsertedCandidateText,
            )
        // A blank previous insertion counts as none, so the candidate is inserted plainly.
        val previous = lastInsertedCandidateText?.takeIf { it.isNotBlank() }
        if (previous == null) {
            return OpeningCandidateInsertionResult(
                OpeningCandidateInsertionDecision.Insert,
                null,
                cleanCandidate,
                cleanCandidate,
            )
        }
        // Replaces the previous insertion only while the host text still ends with it. Otherwise
        // the request is rejected as stale.
        return if (hostTextBeforeCursor?.endsWith(previous) == true) {
            OpeningCandidateInsertionResult(
                OpeningCandidateInsertionDecision.ReplacePrevious,
                previous,
                cleanCandidate,
                cleanCandidate,
            )
        } else {
            OpeningCandidateInsertionResult(
                OpeningCandidateInsertionDecision.RejectStaleHostText,
                null,
                null,
                previous,
            )
        }
    }
}
