/*
 * Network requirement for drain work; its only option is NotRequired.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionDrainNetworkConstraint {
    NotRequired,
}
