/*
 * Bundles a composition state immutably: preedit and raw input with carets, candidates, commit
 * preview, composing flag and paging; the no-argument form is empty and not composing.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimePreeditUtf8ByteOffset
import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

data class RimeSessionContext(
    val preedit: String = "",
    val caret: RimePreeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(0),
    val rawInput: String = "",
    val rawCaret: RimeRawUtf8ByteOffset = RimeRawUtf8ByteOffset(0),
    val candidates: List<RimeSessionCandidate> = emptyList(),
    val commitTextPreview: String = "",
    val isComposing: Boolean = false,
    val page: RimeSessionCandidatePage = RimeSessionCandidatePage(),
)
