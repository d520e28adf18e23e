/*
 * Defines a candidate session whose every method has a do-nothing default, so an implementation
 * overrides only what it supports. Updates report handled as false along with currentSnapshot(),
 * which by default is a default-constructed snapshot.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.RawInputOffset

interface NativeRimeCandidateSession : AutoCloseable {
    fun currentSnapshot(): RimeSessionSnapshot = RimeSessionSnapshot()

    fun reset() = Unit

    /**
     * Every default update calls currentSnapshot(), so overriding that alone changes what
     * unhandled updates return.
     */
    fun setRawCaret(caretPosition: RawInputOffset): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    fun setInput(input: String): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    fun processKey(code: Int, modifier: Int = 0): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    fun selectCandidate(index: Int): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    fun changeCandidatePage(backward: Boolean): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    fun selectCandidateOnCurrentPage(index: Int): RimeSessionUpdate = RimeSessionUpdate(
        handled = false,
        snapshot = currentSnapshot(),
    )

    /**
     * Returns no candidates by default for any range.
     */
    fun candidateList(
        fromIndex: Int,
        limit: Int,
    ): List<RimeSessionCandidate> = emptyList()

    override fun close() = Unit
}
