/*
 * A closed set of three outcomes, where None carries the RuntimeException that produced it.
 */
package ai.prileno.keyboard.app

internal sealed interface PickerReadGrantRetention {
    data object Persisted : PickerReadGrantRetention
    data object SelfGranted : PickerReadGrantRetention
    data class None(val cause: RuntimeException) : PickerReadGrantRetention
}
