/*
 * Forwards each session call straight to a native method and converts only at the edges. The caret
 * offset becomes an Int, candidate and context arrays map to Kotlin types, and a null commit text
 * becomes empty. Sessions are created per runtime identity, then addressed by the returned Long id
 * until closeSession.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

/**
 * Session operations delegate to JNI. Session creation is runtime-scoped, while query and mutation
 * methods take the native session id.
 */
internal class JniNativeRimeSessionApi : NativeRimeSessionApi {
    /**
     * Without a schema id the session uses pinyin_simp, the schema whose compiled file
     * ExactRimePatchStore invalidates during deploy preparation.
     */
    override fun createSession(runtimeIdentity: String): Long =
        nativeCreateSession(runtimeIdentity, schemaId = "pinyin_simp")

    override fun createSession(
        runtimeIdentity: String,
        schemaId: String,
    ): Long =
        nativeCreateSession(runtimeIdentity, schemaId)

    /**
     * Int results from native calls are returned unchanged; this class never interprets them.
     */
    override fun processKey(
        sessionId: Long,
        keyCode: Int,
        modifier: Int,
    ): Int =
        nativeProcessKey(sessionId, keyCode, modifier)

    override fun setInput(
        sessionId: Long,
        input: String,
    ): Int =
        nativeSetInput(sessionId, input)

    /**
     * The caret is a byte offset into the raw UTF-8 input, converted from its wrapper to Int for
     * the native call.
     */
    override fun setRawCaret(
        sessionId: Long,
        caretPosition: RimeRawUtf8ByteOffset,
    ): Int = nativeSetRawCaret(sessionId, caretPosition.value.toInt())

    override fun selectCandidate(
        sessionId: Long,
        index: Int,
    ): Int =
        nativeSelectCandidate(sessionId, index)

    override fun selectCandidateOnCurrentPage(
        sessionId: Long,
        index: Int,
    ): Int =
        nativeSelectCandidateOnCurrentPage(sessionId, index)

    override fun changeCandidatePage(
        sessionId: Long,
        backward: Boolean,
    ): Int =
        nativeChangeCandidatePage(sessionId, backward)

    /**
     * Entries that toRimeSessionCandidate maps to null are dropped, so the list can be shorter
     * than the native array returned.
     */
    override fun candidateList(
        sessionId: Long,
        fromIndex: Int,
        limit: Int,
    ): List<RimeSessionCandidate> =
        nativeCandidateList(sessionId, fromIndex, limit)
            .mapNotNull { candidate -> candidate.toRimeSessionCandidate() }

    /**
     * A null from native code becomes an empty string, so callers cannot tell "no commit" from an
     * empty commit.
     */
    override fun consumeCommitText(sessionId: Long): String = nativeConsumeCommitText(sessionId).orEmpty()

    override fun context(sessionId: Long): RimeSessionContext =
        nativeContext(sessionId).toRimeSessionContext()

    override fun clearComposition(sessionId: Long) {
        nativeClearComposition(sessionId)
    }

    override fun closeSession(sessionId: Long) {
        nativeCloseSession(sessionId)
    }

    private external fun nativeCreateSession(
        runtimeIdentity: String,
        schemaId: String,
    ): Long

    private external fun nativeProcessKey(
        sessionId: Long,
        keyCode: Int,
        modifier: Int,
    ): Int

    private external fun nativeSetInput(
        sessionId: Long,
        input: String,
    ): Int

    private external fun nativeSetRawCaret(
        sessionId: Long,
        caretPosition: Int,
    ): Int

    private external fun nativeSelectCandidate(
        sessionId: Long,
        index: Int,
    ): Int

    private external fun nativeSelectCandidateOnCurrentPage(
        sessionId: Long,
        index: Int,
    ): Int

    private external fun nativeChangeCandidatePage(
        sessionId: Long,
        backward: Boolean,
    ): Int

    private external fun nativeCandidateList(
        sessionId: Long,
        fromIndex: Int,
        limit: Int,
    ): Array<String>

    private external fun nativeConsumeCommitText(sessionId: Long): String?

    private external fun nativeContext(sessionId: Long): Array<String>

    private external fun nativeClearComposition(sessionId: Long)

    private external fun nativeCloseSession(sessionId: Long)
}
