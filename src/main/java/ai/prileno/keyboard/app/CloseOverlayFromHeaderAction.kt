/*
 * Pairs with CloseOverlayFromHeaderPublish through a shared Ref: this action stores the opening
 * controller's publication callback for a prepared header close, and the publish action runs it
 * later.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.OpeningOverlayController
import kotlin.jvm.internal.Ref

internal class CloseOverlayFromHeaderAction(
    private val publishOpeningOutcome: Ref.ObjectRef<(() -> Unit)?>,
    private val preparedOpeningClose: OpeningOverlayController.PreparedOpeningHeaderClose?,
    private val service: AgentKeyboardImeService,
) : () -> Unit {
    override fun invoke() {
        // A null prepared close stores null, so the later publish step then does nothing.
        publishOpeningOutcome.element = preparedOpeningClose?.let {
            service.openingController.applyPreparedCloseFromHeaderOutcomePublication(it)
        }
    }
}
