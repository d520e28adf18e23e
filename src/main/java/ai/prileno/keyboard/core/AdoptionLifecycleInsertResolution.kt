/*
 * Three insert outcomes, each fixed to the AdoptionEventName that reports it.
 */
package ai.prileno.keyboard.core

enum class AdoptionLifecycleInsertResolution(val eventName: AdoptionEventName) {
    Applied(AdoptionEventName.TextInserted),
    Failed(AdoptionEventName.TextInsertFailed),
    Unknown(AdoptionEventName.TextInsertUnknown)
}
