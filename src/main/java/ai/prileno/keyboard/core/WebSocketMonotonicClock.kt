/*
 * Supplies millisecond timestamps; only the differences between readings matter, so the origin can
 * be anything.
 */
package ai.prileno.keyboard.core

interface WebSocketMonotonicClock {
    fun elapsedRealtimeMs(): Long
}
