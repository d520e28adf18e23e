/*
 * Marks a split-send preview as cancelling once translationY reaches -34 or lower. For example,
 * -40 cancels and -20 does not.
 */
package ai.prileno.keyboard.app

object SplitSendGesturePlan {
    const val CANCEL_SLIDE_THRESHOLD_DP = 34f

    fun updateCancellation(
        preview: SplitSendPreviewState,
        translationY: Float,
    ): SplitSendPreviewState = preview.copy(isCancelling = isCancelling(translationY))

    fun isCancelling(translationY: Float): Boolean = translationY <= -CANCEL_SLIDE_THRESHOLD_DP
}
