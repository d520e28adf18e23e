/*
 * The two ways a composition can end: commit or discard.
 */
package ai.prileno.keyboard.app.typing

internal enum class CompositionExit {
    Commit,
    Discard,
}
