/*
 * Pairs a MainAppNotice with a Long sequence number.
 */
package ai.prileno.keyboard.app

internal data class PendingNotice(
    val sequence: Long,
    val notice: MainAppNotice,
)
