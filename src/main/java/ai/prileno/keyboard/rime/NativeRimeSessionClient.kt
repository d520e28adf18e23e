/*
 * Wraps one native librime session behind NativeRimeCandidateSession, turning key, input, caret
 * and candidate calls into RimeSessionUpdate values built from a context read back from native
 * code. Each mutation that reaches native code first takes and clears the cached candidate epoch
 * view and runs the call through guardedOperation. It then checks the returned byte coordinates,
 * and observedUpdate decides whether the public generation advances and caches the new view.
 * currentSnapshot also refreshes that cache, so setInput and setRawCaret compare against the state
 * they just read. The top-level helpers parse the JNI string array into a RimeSessionContext and
 * validate its offsets.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.PreeditOffsetMapper
import ai.prileno.keyboard.rime.ime.RawInputOffset
import ai.prileno.keyboard.rime.ime.RawInputOffsetMapper
import ai.prileno.keyboard.rime.ime.RimePreeditUtf8ByteOffset
import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

/**
 * Built only by create with a nonzero session id; after close, mutations throw instead of reaching
 * native code.
 */
internal class NativeRimeSessionClient private constructor(
    private val sessionId: Long,
    private val api: NativeRimeSessionApi,
) : NativeRimeCandidateSession {
    private var closed = false
    /**
     * Generation stamped on every snapshot; observedUpdate raises it by one per visible change,
     * and reset moves it forward even when nothing changed.
     */
    private var generation = 0

    /**
     * View from the latest successful read; null means unknown, and then an epoch difference alone
     * cannot advance the generation.
     */
    private var lastExactCandidateEpochView: NativeCandidateEpochView? = null

    override fun currentSnapshot(): RimeSessionSnapshot {
        check(!closed) { "Rime session is closed" }
        // Cleared before reading so a failed context read or snapshot leaves no stale view behind.
        lastExactCandidateEpochView = null
        val context = api.context(sessionId)
        val snapshot = context.snapshot(generation)
        lastExactCandidateEpochView = context.candidateEpochView()
        return snapshot
    }

    override fun processKey(code: Int, modifier: Int): RimeSessionUpdate {
        val before = beginObservedMutation()
        // A native result above zero means handled and zero means not handled; a negative result,
        // including -1 from a closed session, throws. Only the agent-revert-once key asks to keep
        // the generation when the composing epoch is unchanged.
        return consumeUpdate(
            handled = guardedOperation { api.processKey(sessionId, code, modifier) }.requireNativeMutationResult("processKey") > 0,
            candidateEpochBefore = before,
            preservesCandidateEpochWhenUnchanged = RimeKeyCode.isAgentRevertOnce(code, modifier),
        )
    }

    override fun setInput(input: String): RimeSessionUpdate {
        // The expected caret after setInput is the end of the new text in Unicode scalars, so for
        // a three-scalar input it is RawInputOffset(3).
        val requestedRawCaret = requireNotNull(RawInputOffsetMapper.scalarCount(input)) {
            "Rime raw input contains invalid UTF-16"
        }
        // Reading the snapshot also caches the epoch view that beginObservedMutation takes just
        // below, and it throws if the session is closed.
        val before = currentSnapshot()
        val originalRawCaret = checkNotNull(RawInputOffsetMapper.rawOffset(before.rawInput, before.rawCaret)) {
            "Invalid librime raw byte offset: ${before.rawCaret}"
        }
        val candidateEpochBefore = beginObservedMutation()

        // No commit text is drained here, so only handled or an epoch change can advance the
        // generation.
        val handled = guardedOperation { api.setInput(sessionId, input) }.requireNativeMutationResult("setInput") > 0
        val context = api.context(sessionId)
        context.requireExactCoordinates()
        val observedRawCaret = RawInputOffsetMapper.rawOffset(context.rawInput, context.rawCaret)
        // If native code declines, the input and caret must be exactly as before; if it accepts,
        // the raw input must equal the request with the caret at its end, or check throws.
        val expectedRawInput = if (handled) input else before.rawInput
        val expectedRawCaret = if (handled) RawInputOffset(requestedRawCaret) else originalRawCaret
        check(
            context.rawInput == expectedRawInput &&
                observedRawCaret == expectedRawCaret,
        ) {
            "Librime setInput observation did not match the requested raw scalar sequence"
        }
        return observedUpdate(
            handled = handled,
            context = context,
            candidateEpochBefore = candidateEpochBefore,
        )
    }

    override fun setRawCaret(caretPosition: RawInputOffset): RimeSessionUpdate {
        val before = currentSnapshot()
        val originalRawCaret = checkNotNull(RawInputOffsetMapper.rawOffset(before.rawInput, before.rawCaret)) {
            "Invalid librime raw UTF-8 byte offset: ${before.rawCaret}"
        }
        // A caret outside the current raw input has no byte offset and returns unhandled without
        // calling native code.
        val requestedRawCaret =
            RawInputOffsetMapper.utf8ByteOffset(before.rawInput, caretPosition) ?: return RimeSessionUpdate(
                handled = false,
                snapshot = before,
            )
        // Moving the caret to where it already is is also reported unhandled, leaving the
        // generation and the cached view untouched.
        if (caretPosition == originalRawCaret) {
            return RimeSessionUpdate(
                handled = false,
                snapshot = before,
            )
        }

        val candidateEpochBefore = beginObservedMutation()
        // Native code gets a UTF-8 byte offset, while the check below compares scalar offsets
        // mapped back from the observed bytes.
        val handled = guardedOperation { api.setRawCaret(sessionId, requestedRawCaret) }.requireNativeMutationResult("setRawCaret") > 0
        val context = api.context(sessionId)
        context.requireExactCoordinates()
        val observedRawCaret = RawInputOffsetMapper.rawOffset(context.rawInput, context.rawCaret)
        val expectedRawCaret = if (handled) caretPosition else originalRawCaret
        // A caret move must never change the raw input itself.
        check(
            context.rawInput == before.rawInput &&
                observedRawCaret == expectedRawCaret,
        ) {
            "Librime setRawCaret observation did not match the requested raw scalar caret"
        }
        return observedUpdate(
            handled = handled,
            context = context,
            candidateEpochBefore = candidateEpochBefore,
        )
    }

    override fun selectCandidate(index: Int): RimeSessionUpdate {
        // Only the lower bound is checked; for an index past the list, any negative native result
        // throws through requireNativeMutationResult.
        validateCandidateIndex(index)
        val before = beginObservedMutation()
        return consumeUpdate(
            handled = guardedOperation { api.selectCandidate(sessionId, index) }.requireNativeMutationResult("selectCandidate") > 0,
            candidateEpochBefore = before,
        )
    }

    override fun selectCandidateOnCurrentPage(index: Int): RimeSessionUpdate {
        validateCandidateIndex(index)
        val before = beginObservedMutation()
        return consumeUpdate(
            handled = guardedOperation { api.selectCandidateOnCurrentPage(sessionId, index) }.requireNativeMutationResult("selectCandidateOnCurrentPage") > 0,
            candidateEpochBefore = before,
        )
    }

    /**
     * A page change reported as handled advances the generation even if the candidate views are
     * equal, because preservation is not requested.
     */
    override fun changeCandidatePage(backward: Boolean): RimeSessionUpdate {
        val before = beginObservedMutation()
        return consumeUpdate(
            handled = guardedOperation { api.changeCandidatePage(sessionId, backward) }.requireNativeMutationResult("changeCandidatePage") > 0,
            candidateEpochBefore = before,
        )
    }

    /**
     * A read-only passthrough that touches neither the generation nor the cached view and does not
     * consult closed.
     */
    override fun candidateList(fromIndex: Int, limit: Int): List<RimeSessionCandidate> {
        require(fromIndex >= 0) { "Rime candidate list start index must be non-negative: $fromIndex" }
        require(limit in 0..MAX_CANDIDATE_LIST_LIMIT) {
            "Rime candidate list limit must be between 0 and $MAX_CANDIDATE_LIST_LIMIT: $limit"
        }
        return api.candidateList(sessionId, fromIndex, limit)
    }

    override fun reset() {
        if (closed) return
        // Computed up front so the finally block sets it whatever processKey did to generation
        // inside; at Int.MAX_VALUE it stays there.
        val nextGeneration = generation.saturatingSuccessor()
        lastExactCandidateEpochView = null
        try {
            api.clearComposition(sessionId)
            // A failed snapshot counts as not idle, so the Escape-and-clear path still runs.
            val snapshot = runCatching { currentSnapshot() }.getOrNull()
            if (snapshot == null || !snapshot.isProvenIdle()) {
                // Send Escape (0xFF1B) without modifiers, then clear again whatever the key's outcome.
                runCatching { processKey(RimeKeyCode.ESCAPE, 0) }
                // This second clear is outside runCatching, so its failure propagates, yet the
                // finally block still sets the generation.
                api.clearComposition(sessionId)
            }
        } finally {
            // Overwrites any bump from processKey above, so one reset moves the generation by
            // exactly one unless it is saturated.
            generation = nextGeneration
            lastExactCandidateEpochView = null
        }
    }

    override fun close() {
        if (closed) return
        lastExactCandidateEpochView = null
        // closed is set in finally, so a throwing closeSession still marks the session closed and
        // any later close returns early.
        try {
            api.closeSession(sessionId)
        } finally {
            closed = true
        }
    }

    /**
     * Reads and checks the context before draining commit text, so a bad coordinate throws without
     * consuming the pending commit.
     */
    private fun consumeUpdate(
        handled: Boolean,
        candidateEpochBefore: NativeCandidateEpochView?,
        preservesCandidateEpochWhenUnchanged: Boolean = false,
    ): RimeSessionUpdate {
        val context = api.context(sessionId)
        context.requireExactCoordinates()
        val commitText = api.consumeCommitText(sessionId)
        return observedUpdate(
            handled = handled,
            commitText = commitText,
            context = context,
            candidateEpochBefore = candidateEpochBefore,
            preservesCandidateEpochWhenUnchanged = preservesCandidateEpochWhenUnchanged,
        )
    }

    private fun observedUpdate(
        handled: Boolean,
        commitText: String = "",
        context: RimeSessionContext,
        candidateEpochBefore: NativeCandidateEpochView?,
        preservesCandidateEpochWhenUnchanged: Boolean = false,
    ): RimeSessionUpdate {
        context.requireExactCoordinates()
        // Compared with the view taken before the call; a null before view stands for an unknown
        // prior state.
        val candidateEpochAfter = context.candidateEpochView()
        // A handled key that leaves an identical composing epoch keeps the current generation.
        val candidateGenerationAdvanced = handled &&
            commitText.isEmpty() &&
            preservesCandidateEpochWhenUnchanged &&
            candidateEpochBefore != null &&
            candidateEpochBefore.isComposing &&
            candidateEpochAfter.isComposing &&
            candidateEpochBefore == candidateEpochAfter

        // Since && binds tighter than ||, the epoch test is its own term. Example: an unhandled
        // key with no commit and a null before view keeps the generation, while a handled revert
        // key with equal composing views is cancelled by candidateGenerationAdvanced and also
        // keeps it.
        val publicGenerationChanged = (
            handled ||
                commitText.isNotEmpty() || candidateEpochBefore != null &&
                    candidateEpochBefore != candidateEpochAfter
            ) &&
            !candidateGenerationAdvanced
        val observedGeneration =
            if (publicGenerationChanged) {
                // Throws at Int.MAX_VALUE instead of wrapping, unlike the saturating step in
                // reset.
                generation.checkedSuccessor()
            } else {
                generation
            }
        // Built before generation and cache are assigned, so a throw here leaves the generation
        // unchanged and the cache cleared.
        val snapshot = context.snapshot(observedGeneration)
        generation = observedGeneration
        lastExactCandidateEpochView = candidateEpochAfter
        return RimeSessionUpdate(
            handled = handled,
            snapshot = snapshot,
            commitText = commitText,
        )
    }

    /**
     * Take-and-clear: if the native call or any check after it throws, the next update starts from
     * an unknown view.
     */
    private fun beginObservedMutation(): NativeCandidateEpochView? {
        val before = lastExactCandidateEpochView
        lastExactCandidateEpochView = null
        return before
    }

    private fun guardedOperation(operation: () -> Int): Int {
        // -1 makes requireNativeMutationResult throw, so a closed session never reaches native
        // code.
        if (closed) return -1
        return operation()
    }

    private fun validateCandidateIndex(index: Int) {
        require(index >= 0) { "Rime candidate index must be non-negative: $index" }
    }

    companion object {
        const val MAX_CANDIDATE_LIST_LIMIT = 200

        fun create(
            runtimeIdentity: String,
            persistenceProfile: ChineseInputPersistenceProfile = ChineseInputPersistenceProfile.WritablePersonalized,
            libraryName: String = "rime_jni",
            api: NativeRimeSessionApi = JniNativeRimeSessionApi(),
            loadLibrary: (String) -> Unit = System::loadLibrary,
        ): NativeRimeSessionCreateResult {
            // Any throwable from loading the library maps to NativeUnavailable before the API is
            // used.
            val library = runCatching { loadLibrary(libraryName) }
            if (library.isFailure) return NativeRimeSessionCreateResult(null, RimeNativeSessionFailure.NativeUnavailable)
            val schemaId = when (persistenceProfile) {
                ChineseInputPersistenceProfile.WritablePersonalized -> "pinyin_simp"
                ChineseInputPersistenceProfile.StaticNonPersonalized -> "pinyin_simp_static"
            }
            // A thrown createSession is folded into id 0, so both it and a native zero report
            // SessionUnavailable.
            val id = runCatching { api.createSession(runtimeIdentity, schemaId) }.getOrDefault(0L)
            return if (id != 0L) {
                NativeRimeSessionCreateResult(NativeRimeSessionClient(id, api))
            } else {
                NativeRimeSessionCreateResult(null, RimeNativeSessionFailure.SessionUnavailable)
            }
        }
    }
}

/**
 * Count of fixed fields at the front of the JNI context array; candidate entries start at this
 * index.
 */
private const val CONTEXT_HEADER_SIZE = 11

/**
 * Throws IllegalStateException when either mapper returns null for its byte offset.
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
 * Holds raw input, raw caret, copy() of each candidate and of the page, and the composing flag;
 * preedit and commit preview are not part of the view.
 */
internal fun RimeSessionContext.candidateEpochView(): NativeCandidateEpochView = NativeCandidateEpochView(
    rawInput,
    rawCaret,
    candidates.map { it.copy() },
    page.copy(),
    isComposing,
)

internal fun Int.checkedSuccessor(): Int {
    check(this < Int.MAX_VALUE) { "Rime candidate generation exhausted" }
    return this + 1
}

/**
 * Negative results become IllegalStateException naming the operation; zero and positive pass
 * through for the caller's > 0 test.
 */
internal fun Int.requireNativeMutationResult(operation: String): Int {
    check(this >= 0) { "Librime $operation failed" }
    return this
}

/**
 * Checks coordinates again, so no snapshot is built from offsets the mappers reject.
 */
internal fun RimeSessionContext.snapshot(generation: Int): RimeSessionSnapshot {
    requireExactCoordinates()
    return RimeSessionSnapshot(
        preedit = preedit,
        preeditCaret = caret,
        rawInput = rawInput,
        rawCaret = rawCaret,
        candidates = candidates,
        commitTextPreview = commitTextPreview,
        isComposing = isComposing,
        page = page,
        generation = generation,
    )
}

/**
 * All four must hold; reset treats anything else, such as a composing flag alone, as needing
 * Escape.
 */
internal fun RimeSessionSnapshot.isProvenIdle(): Boolean = !isComposing &&
    preedit.isEmpty() &&
    rawInput.isEmpty() &&
    candidates.isEmpty()

// Candidate entries are tab-separated: index, then up to two text fields.
internal fun String.toRimeSessionCandidate(): RimeSessionCandidate? {
    // limit = 3 keeps further tabs in the third field, so "2\tab\tc\td" gives index 2, text "ab"
    // and "c\td"; "x\tab" returns null because the index is not a number.
    val fields = split('\t', limit = 3)
    if (fields.size < 2) return null
    val candidateIndex = fields[0].toIntOrNull() ?: return null
    return RimeSessionCandidate(
        candidateIndex,
        fields[1],
        fields.getOrElse(2) { "" },
    )
}

/**
 * Fields 0 to 3 are preedit, its byte caret, raw input and its byte caret, and field 4 is the
 * commit preview. Field 5 means composing only when exactly "1". Fields 6 to 10 build the page:
 * unparsable numbers default to 0, 0 and -1, and field 8 is true unless exactly "0". Entries from
 * index 11 that fail to parse are dropped.
 */
fun Array<String>.toRimeSessionContext(): RimeSessionContext {
    check(size >= CONTEXT_HEADER_SIZE) {
        "Invalid librime context payload: expected at least $CONTEXT_HEADER_SIZE fields, got $size"
    }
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

/**
 * Both an unparsable value such as "abc" and a negative one such as "-1" throw
 * IllegalStateException.
 */
private fun String.requiredNonNegativeOffset(axis: String): Int {
    val offset = toIntOrNull() ?: throw IllegalStateException("Invalid librime $axis byte offset: $this")
    check(offset >= 0) { "Invalid librime $axis byte offset: $this" }
    return offset
}

/**
 * Lets repeated resets at the top stay at Int.MAX_VALUE instead of wrapping to a negative value.
 */
internal fun Int.saturatingSuccessor(): Int = if (this == Int.MAX_VALUE) Int.MAX_VALUE else this + 1
