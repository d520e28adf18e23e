/*
 * Completion outcomes: accepted, or rejected because the candidate or the content diverged.
 */
package ai.prileno.keyboard.app

enum class HelpReplyStreamingFinalStatus {
    Accepted,
    CandidateMismatch,
    ContentMismatch,
}
