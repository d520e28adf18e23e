/*
 * Wraps a Long sequence number; construction throws IllegalArgumentException when negative.
 */
package ai.prileno.keyboard.rime.ime

@JvmInline
value class CommandSeq(val value: Long) {
    init {
        require(value >= 0L) { "CommandSeq must be non-negative." }
    }
}
