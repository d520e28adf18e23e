/*
 * Overall outcome of a flush pass, carried in AdoptionFlushResult.status.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionFlushStatus {
    Completed,
    NothingReady,
    ScopeMismatch
}
