/*
 * Runs the callback that CloseOverlayFromHeaderAction stored in the shared Ref, if there is one; a
 * null element does nothing.
 */
package ai.prileno.keyboard.app

import kotlin.jvm.internal.Ref

internal class CloseOverlayFromHeaderPublish(
    private val publishOpeningOutcome: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        publishOpeningOutcome.element?.invoke()
    }
}
