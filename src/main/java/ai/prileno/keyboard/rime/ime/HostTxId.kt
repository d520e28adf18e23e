/*
 * Wraps a transaction id as a Long; construction throws IllegalArgumentException for negative
 * values.
 */
package ai.prileno.keyboard.rime.ime

/** Editor-chain transaction identity. */
@JvmInline
value class HostTxId(val value: Long) {
    init {
        require(value >= 0L) { "HostTxId must be non-negative." }
    }
}
