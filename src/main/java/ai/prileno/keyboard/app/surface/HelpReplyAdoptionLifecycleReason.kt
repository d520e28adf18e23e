/*
 * Names the reasons passed when a presentation or generation is aborted, discarded or closed.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionLifecycleReason {
    Regenerated,
    Reset,
    Dismissed,
    ContextLost,
    Failed,
    StreamClosed,
    EmptyResult,
    CandidateMismatch,
    PreviewActed,
}
