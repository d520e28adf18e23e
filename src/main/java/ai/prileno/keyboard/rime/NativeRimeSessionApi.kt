/*
 * Declares the native session calls. Only the single-argument createSession must be implemented.
 * Every other member has a default: status calls return -1, queries return an empty context, list
 * or text, and clear and close do nothing.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RimeRawUtf8ByteOffset

internal interface NativeRimeSessionApi {
    fun createSession(runtimeIdentity: String): Long

    /**
     * Only the schema id "pinyin_simp" is delegated; any other id, for example "x", returns 0
     * without a native call.
     */
    fun createSession(runtimeIdentity: String, schemaId: String): Long =
        if (schemaId == "pinyin_simp") createSession(runtimeIdentity) else 0L

    fun setInput(sessionId: Long, input: String): Int = -1

    fun processKey(sessionId: Long, keyCode: Int, modifier: Int): Int = -1

    fun context(sessionId: Long): RimeSessionContext = RimeSessionContext()

    fun candidateList(sessionId: Long, fromIndex: Int, limit: Int): List<RimeSessionCandidate> = emptyList()

    fun selectCandidateOnCurrentPage(sessionId: Long, index: Int): Int = -1

    fun changeCandidatePage(sessionId: Long, backward: Boolean): Int = -1

    fun consumeCommitText(sessionId: Long): String = ""

    fun selectCandidate(sessionId: Long, index: Int): Int = -1

    fun clearComposition(sessionId: Long) = Unit

    fun closeSession(sessionId: Long) = Unit

    fun setRawCaret(sessionId: Long, caretPosition: RimeRawUtf8ByteOffset): Int = -1
}
