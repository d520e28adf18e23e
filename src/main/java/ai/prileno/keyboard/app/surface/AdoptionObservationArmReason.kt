/*
 * Lists the four reasons that can be given for arming an adoption observation.
 */
package ai.prileno.keyboard.app.surface

enum class AdoptionObservationArmReason {
    ContentPublished,
    FinalContentReady,
    HostMutationTerminal,
    PreSendGesture,
}
