/*
 * Wall-clock time in epoch milliseconds, which can jump if the system clock is changed.
 */
package ai.prileno.keyboard.app

internal object CurrentAdoptionCompositionClock : () -> Long {
    override fun invoke(): Long =
        System.currentTimeMillis()
}
