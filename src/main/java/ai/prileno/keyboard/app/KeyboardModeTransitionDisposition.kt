/*
 * Outcome values for a mode transition: accepted, a no-op, or rejected.
 */
package ai.prileno.keyboard.app

internal enum class KeyboardModeTransitionDisposition { Accepted, Unchanged, Rejected }
