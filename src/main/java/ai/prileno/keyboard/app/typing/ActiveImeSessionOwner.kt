/*
 * Lets a holder of the current IME session be checked, sent snapshot changes, and cleared with a
 * reason.
 */
package ai.prileno.keyboard.app.typing

internal interface ActiveImeSessionOwner {
    fun isCurrent(session: ActiveImeSession): Boolean
    fun publish(session: ActiveImeSession, previousSnapshot: KeyboardSnapshot, snapshot: KeyboardSnapshot)
    fun compareClear(session: ActiveImeSession, reason: SessionRetirementReason): Boolean
}
