/*
 * Adoption-settle callback for a gesture-cancelled preview; it reports the preview's segments as a
 * cancelled split.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.SplitSendPreviewState

internal class CancelSplitSendPreviewCallback(
    private val expectedPreview: SplitSendPreviewState,
) : (ImeAdoptionReporter) -> Unit {
    override fun invoke(settle: ImeAdoptionReporter) {
        settle.cancelSplit(expectedPreview.segments)
    }
}
