/*
 * Mirrors RimeSessionContext's fields, renaming caret to preeditCaret, and adds an integer
 * generation defaulting to 0.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimePreeditUtf8ByteOffset
import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

data class RimeSessionSnapshot(
    val preedit: String = "",
    val preeditCaret: RimePreeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(0),
    val rawInput: String = "",
    val rawCaret: RimeRawUtf8ByteOffset = RimeRawUtf8ByteOffset(0),
    val candidates: List<RimeSessionCandidate> = emptyList(),
    val commitTextPreview: String = "",
    val isComposing: Boolean = false,
    val page: RimeSessionCandidatePage = RimeSessionCandidatePage(),
    val generation: Int = 0,
)
