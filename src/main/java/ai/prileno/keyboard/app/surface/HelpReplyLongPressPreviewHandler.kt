/*
 * Receives split-send preview updates during a long press on the help-reply source and applies
 * them only while the gesture still owns that source. A non-null preview is stored and its
 * cancellation refreshed with latestTranslationYDp; a null preview withdraws the gesture owner
 * when this owner is the controller's active one, and otherwise calls
 * clearExactActiveSplitGesture.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.typing.FeatureHostContext

import kotlin.jvm.internal.Ref

internal class HelpReplyLongPressPreviewHandler(
    private val ownedPreview: Ref.ObjectRef<SplitSendPreviewState?>,
    private val controller: HelpReplyOverlayController,
    private val owner: SplitSendGestureOwner,
    private val gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
    private val sourceHostContext: FeatureHostContext,
    private val latestTranslationYDp: Ref.FloatRef,
) : (SplitSendPreviewState?) -> Unit {
    override fun invoke(element: SplitSendPreviewState?) {
        // Returns before writing ownedPreview, so an update arriving after ownership is lost
        // leaves the stored preview as it was.
        if (
            !HelpReplyOverlayController.ownsSourceGesture(
                gestureOwner,
                controller,
                sourceHostContext,
            )
        ) {
            return
        }
        ownedPreview.element = element
        when {
            ownedPreview.element != null -> {
                HelpReplyOverlayController.updateOwnedPreviewCancellation(
                    gestureOwner,
                    ownedPreview,
                    controller,
                    latestTranslationYDp,
                )
            }

            // Identity check, so only this exact owner instance triggers withdrawal.
            controller.activeHelpReplyGestureOwner === owner -> {
                HelpReplyOverlayController.withdrawGestureOwner(
                    gestureOwner,
                    controller,
                    ownedPreview,
                    true,
                )
            }

            else -> {
                HelpReplyOverlayController.clearExactActiveSplitGesture(
                    gestureOwner,
                    controller,
                    ownedPreview,
                )
            }
        }
    }
}
