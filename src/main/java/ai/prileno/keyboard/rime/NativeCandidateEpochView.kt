/*
 * Groups raw input, UTF-8 caret offset, candidates, page and composing flag into one read-only
 * snapshot.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

internal data class NativeCandidateEpochView(
    val rawInput: String,
    val rawCaret: RimeRawUtf8ByteOffset,
    val candidates: List<RimeSessionCandidate>,
    val page: RimeSessionCandidatePage,
    val isComposing: Boolean,
)
