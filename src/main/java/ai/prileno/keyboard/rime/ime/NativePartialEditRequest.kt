/*
 * Closed set of partial edits: append one validated letter, or a backspace.
 */
package ai.prileno.keyboard.rime.ime

sealed interface NativePartialEditRequest {
    data class Append(val text: PinyinPartialAppendText) : NativePartialEditRequest
    data object Backspace : NativePartialEditRequest
}
