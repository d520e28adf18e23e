/*
 * Runs a task after a delay in milliseconds and returns a cancellable handle.
 */
package ai.prileno.keyboard.app.typing

internal interface CommandDeadlineScheduler {
    fun schedule(delayMillis: Long, task: () -> Unit): CommandDeadlineHandle
}
