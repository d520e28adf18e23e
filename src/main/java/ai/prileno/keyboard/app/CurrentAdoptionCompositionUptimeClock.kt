package ai.prileno.keyboard.app

import android.os.SystemClock

/**
 * Monotonic uptime clock (`SystemClock.uptimeMillis`), unaffected by
 * wall-clock adjustments.
 */
internal object CurrentAdoptionCompositionUptimeClock : () -> Long {
    /**
     * Stops during deep sleep, so elapsed values exclude time asleep.
     */
    override fun invoke(): Long = SystemClock.uptimeMillis()
}
