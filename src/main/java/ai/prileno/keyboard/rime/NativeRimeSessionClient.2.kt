package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.PreeditOffsetMapper
import ai.prileno.keyboard.rime.ime.RawInputOffsetMapper
import ai.prileno.keyboard.rime.ime.RimePreeditUtf8ByteOffset
import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

/**
 * Fields 0 to 10 of the context payload are fixed header fields. Candidate entries start at index
 * 11.
 */
private const val CONTEXT_HEADER_SIZE = 11

/**
 * Both carets must map to an exact position in their own string. If either does not, this throws
 * IllegalStateException.
 */
internal fun RimeSessionContext.requireExactCoordinates() {
    check(PreeditOffsetMapper.compositionOffset(preedit, caret) != null) {
        "Invalid librime preedit byte offset: $caret"
    }
    check(RawInputOffsetMapper.rawOffset(rawInput, rawCaret) != null) {
        "Invalid librime raw byte offset: $rawCaret"
    }
}

/**
 * Candidates and page are copied with copy(), so the view does not hold the context's instances.
 */
internal fun RimeSessionContext.candidateEpochView(): NativeCandidateEpochView = NativeCandidateEpochView(
    rawInput,
    rawCaret,
    candidates.map { it.copy() },
    page.copy(),
    isComposing,
)

/**
 * Throws at Int.MAX_VALUE instead of wrapping to Int.MIN_VALUE. saturatingSuccessor below stays at
 * the maximum instead.
 */
internal fun Int.checkedSuccessor(): Int {
    check(this < Int.MAX_VALUE) { "Rime candidate generation exhausted" }
    return this + 1
}

/**
 * A negative native result means the operation failed.
 */
internal fun Int.requireNativeMutationResult(operation: String): Int {
    check(this >= 0) { "Librime $operation failed" }
    return this
}

/**
 * Coordinates are checked first, so a snapshot never holds a caret that fails to map.
 */
internal fun RimeSessionContext.snapshot(generation: Int): RimeSessionSnapshot {
    requireExactCoordinates()
    return RimeSessionSnapshot(
        preedit = preedit,
        caret = caret,
        rawInput = rawInput,
        rawCaret = rawCaret,
        candidates = candidates,
        commitTextPreview = commitTextPreview,
        isComposing = isComposing,
        page = page,
        generation = generation,
    )
}

internal fun RimeSessionSnapshot.isProvenIdle(): Boolean = !isComposing &&
    preedit.isEmpty() &&
    rawInput.isEmpty() &&
    candidates.isEmpty()

// Candidate entries are tab-separated: index, then up to two text fields.
internal fun String.toRimeSessionCandidate(): RimeSessionCandidate? {
    // With limit 3, any further tabs stay in the third field. For example, "2\tA\tb\tc" gives
    // index 2, "A" and "b\tc".
    val fields = split('\t', limit = 3)
    // An entry with one field or a non-numeric index returns null and is skipped by mapNotNull.
    if (fields.size < 2) return null
    val candidateIndex = fields[0].toIntOrNull() ?: return null
    return RimeSessionCandidate(
        candidateIndex,
        fields[1],
        fields.getOrElse(2) { "" },
    )
}

fun Array<String>.toRimeSessionContext(): RimeSessionContext {
    check(size >= CONTEXT_HEADER_SIZE) {
        "Invalid librime context payload: expected at least $CONTEXT_HEADER_SIZE fields, got $size"
    }
    // Bad offsets throw. Bad page numbers fall back to 0, or -1 for field 9. Field 8 is true
    // unless it is exactly "0".
    return RimeSessionContext(
        preedit = this[0],
        caret = RimePreeditUtf8ByteOffset(this[1].requiredNonNegativeOffset(axis = "preedit")),
        rawInput = this[2],
        rawCaret = RimeRawUtf8ByteOffset(this[3].requiredNonNegativeOffset(axis = "raw input")),
        candidates = drop(CONTEXT_HEADER_SIZE).mapNotNull(String::toRimeSessionCandidate),
        commitTextPreview = this[4],
        isComposing = this[5] == "1",
        page = RimeSessionCandidatePage(
            this[6].toIntOrNull() ?: 0,
            this[7].toIntOrNull() ?: 0,
            this[8] != "0",
            this[9].toIntOrNull() ?: -1,
            this[10],
        ),
    )
}

private fun String.requiredNonNegativeOffset(axis: String): Int {
    val offset = toIntOrNull() ?: throw IllegalStateException("Invalid librime $axis byte offset: $this")
    check(offset >= 0) { "Invalid librime $axis byte offset: $this" }
    return offset
}

internal fun Int.saturatingSuccessor(): Int = if (this == Int.MAX_VALUE) Int.MAX_VALUE else this + 1
