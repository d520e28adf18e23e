/*
 * Lists the eight reasons a lifecycle can be closed, from reset through to sent.
 */
package ai.prileno.keyboard.app.surface

enum class OpeningAdoptionLifecycleCloseReason {
    Reset,
    Regenerated,
    Dismissed,
    ContextLost,
    SourceChanged,
    GenerationStopped,
    GenerationFailed,
    Sent,
}
