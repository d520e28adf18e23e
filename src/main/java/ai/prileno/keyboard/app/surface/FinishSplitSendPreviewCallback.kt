/*
 * Adoption-settle callback for a preview closed without sending; it reports the preview's segments
 * through cancelSplit.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.SplitSendPreviewState

internal class FinishSplitSendPreviewCallback(
    private val preview: SplitSendPreviewState,
) : (ImeAdoptionReporter) -> Unit {
    override fun invoke(settle: ImeAdoptionReporter) {
        settle.cancelSplit(preview.segments)
    }
}
