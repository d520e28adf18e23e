package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.ime.DocumentSessionId

/**
 * Allocates Android-local document session ids from one increasing sequence.
 * Returns null once the sequence is exhausted.
 */
class AndroidDocumentSessionIdAllocator(
    firstSequenceValue: Long = 1,
) {
    private var nextValue: Long? = firstSequenceValue.also {
        require(it >= 0) { "Sequence start must be non-negative." }
    }

    fun reserve(): DocumentSessionId? {
        val value = nextValue ?: return null
        // Long.MAX_VALUE is handed out once, and then the allocator stops rather than overflowing
        // to a negative id.
        nextValue = if (value == Long.MAX_VALUE) null else value + 1
        return DocumentSessionId("android-editor-$value")
    }
}
