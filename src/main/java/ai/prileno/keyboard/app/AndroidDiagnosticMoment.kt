/*
 * Pairs two millisecond timestamps with a thread's name and id.
 */
package ai.prileno.keyboard.app

data class AndroidDiagnosticMoment(
    val timestampMs: Long,
    val elapsedRealtimeMs: Long,
    val threadName: String,
    val threadId: Long,
)
