/*
 * Three capacity levels, declared in the order Normal, HighWater, HardLimit.
 */
package ai.prileno.keyboard.app.adoption

internal enum class AdoptionOutboxCapacityState {
    Normal,
    HighWater,
    HardLimit,
}
