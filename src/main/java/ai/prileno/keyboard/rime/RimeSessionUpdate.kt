/*
 * Pairs a handled flag and session snapshot with commit text, empty by default.
 */
package ai.prileno.keyboard.rime

data class RimeSessionUpdate(
    val handled: Boolean,
    val snapshot: RimeSessionSnapshot,
    val commitText: String = "",
)
