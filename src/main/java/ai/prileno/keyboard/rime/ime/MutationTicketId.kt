/*
 * Wraps an editing-chain ticket number; construction throws IllegalArgumentException for negative
 * values.
 */
package ai.prileno.keyboard.rime.ime

/** Editing-chain ticket identifier. */
@JvmInline
value class MutationTicketId(val value: Long) {
    init {
        require(value >= 0L) { "MutationTicketId must be non-negative." }
    }
}
