/*
 * A handle to a scheduled deadline that lets it be cancelled.
 */
package ai.prileno.keyboard.app.typing

interface CommandDeadlineHandle {
    fun cancel()
}
