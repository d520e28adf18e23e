/*
 * Handles a regenerate click when the action is enabled and the token is current. It claims a
 * pending outcome, closes the adoption lifecycle as Regenerated, and starts a new generation
 * linked to the closed lineage. It then dispatches the claimed outcome.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class OpeningResultActionClick(
    private val enabled: Boolean,
    private val controller: OpeningOverlayController,
) : (FeatureHostContext) -> Unit {
    override fun invoke(token: FeatureHostContext) {
        if (enabled && controller.featureHost.isCurrent(token)) {
            val outcome = controller.claimOpeningLifecycleOutcome("result_regenerated")
            // A claimed outcome that is no longer current aborts the click, while having no
            // claimed outcome lets the click proceed.
            if (outcome != null && !controller.isCurrentOpeningOutcome(outcome)) return
            val lineage = controller.closeOpeningAdoptionLifecycle(
                OpeningAdoptionLifecycleCloseReason.Regenerated,
            )
            controller.startOpeningGeneration(
                token,
                OpeningAdoptionGenerationCause.Regenerate,
                lineage,
            )
            // The outcome is dispatched only after the new generation has started.
            outcome?.let(controller::dispatchOpeningOutcome)
        }
    }
}
