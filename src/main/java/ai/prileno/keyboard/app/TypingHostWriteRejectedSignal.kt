/*
 * A runtime exception with the fixed message typing_host_write_rejected and no other state.
 */
package ai.prileno.keyboard.app

internal class TypingHostWriteRejectedSignal : RuntimeException("typing_host_write_rejected")
