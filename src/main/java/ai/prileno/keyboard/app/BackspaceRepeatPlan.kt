/*
 * Decides on which elapsed milliseconds a held backspace deletes. With the defaults it deletes at
 * 0, 360, 480 and 600, but not at 400.
 */
package ai.prileno.keyboard.app

class BackspaceRepeatPlan(
    val firstRepeatDelayMs: Long = 360,
    val repeatIntervalMs: Long = 120,
) {
    fun shouldDeleteAt(elapsedMs: Long): Boolean =
        when {
            elapsedMs == 0L -> true
            elapsedMs < firstRepeatDelayMs -> false
            else -> (elapsedMs - firstRepeatDelayMs) % repeatIntervalMs == 0L
        }
}
