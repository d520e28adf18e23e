/*
 * Defines three dispatch outcomes: the adapter's two returns plus Unknown.
 */
package ai.prileno.keyboard.core

enum class AdoptionDispatchResult(
    val wireValue: String,
) {
    AdapterReturned("adapter_returned"),
    AdapterReturnedFalse("adapter_returned_false"),
    Unknown("unknown"),
}
