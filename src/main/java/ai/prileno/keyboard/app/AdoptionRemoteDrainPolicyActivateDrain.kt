/*
 * Exposes the service's current-scope adoption-drain activation as a no-argument function value.
 */
package ai.prileno.keyboard.app

internal class AdoptionRemoteDrainPolicyActivateDrain(
    private val service: AgentKeyboardImeService,
) : () -> Unit {
    override fun invoke() {
        service.activateAdoptionDrainForCurrentScope()
    }
}
