/*
 * Receives preview updates for a long-press split-send gesture and keeps the shared Ref state in
 * step: the latest preview and whether a split preview is active. Updates are ignored unless this
 * gesture still owns the exact state. A non-null preview refreshes cancellation tracking, and a
 * null one withdraws ownership.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.typing.FeatureHostContext
import kotlin.jvm.internal.Ref

internal class OpeningSendGestureLongPressPreview(
    private val expectedPreview: Ref.ObjectRef<SplitSendPreviewState?>,
    private val splitPreviewActive: Ref.BooleanRef,
    private val gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
    private val controller: OpeningOverlayController,
    private val hostContext: FeatureHostContext,
    private val latestTranslationYDp: Ref.FloatRef,
) : (SplitSendPreviewState?) -> Unit {
    override fun invoke(element: SplitSendPreviewState?) {
        // This check comes before any write, so a callback from a gesture that no longer owns the
        // state changes nothing.
        if (!ownsExactGesture(gestureOwner, controller, hostContext, expectedPreview)) return
        expectedPreview.element = element
        splitPreviewActive.element = expectedPreview.element != null
        if (splitPreviewActive.element) {
            updateOwnedPreviewCancellation(
                gestureOwner,
                expectedPreview,
                controller,
                latestTranslationYDp,
                hostContext,
            )
        } else {
            // A null preview leaves no active split preview, so gesture ownership is withdrawn.
            withdrawGestureOwner(gestureOwner, controller, true)
        }
    }
}
