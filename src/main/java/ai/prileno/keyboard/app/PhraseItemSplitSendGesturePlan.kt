package ai.prileno.keyboard.app

import kotlin.math.abs

/**
 * Release rules of a phrase item's press: a long press opens the item's split-send preview, and a
 * plain tap inserts the item.
 */
object PhraseItemSplitSendGesturePlan {
    /** A press that moved further than this in either direction was a scroll, not a tap. */
    const val TAP_SLOP_DP = 8f

    /**
     * While the gesture's preview is current, an upward drag past the cancel threshold cancels it
     * and any other release keeps it. Without a preview, a still press on an item that is still
     * shown in the phrase mode inserts it.
     */
    fun releaseAction(
        isCurrentGesture: Boolean,
        isCurrentMode: Boolean,
        isItemRemoved: Boolean,
        translationXDp: Float,
        translationYDp: Float,
    ): PhraseItemSplitSendReleaseAction = when {
        isCurrentGesture && SplitSendGesturePlan.isCancelling(translationYDp) -> PhraseItemSplitSendReleaseAction.CancelPreview
        isCurrentGesture -> PhraseItemSplitSendReleaseAction.KeepPreview
        !isCurrentMode || isItemRemoved -> PhraseItemSplitSendReleaseAction.None
        abs(translationXDp) <= TAP_SLOP_DP && abs(translationYDp) <= TAP_SLOP_DP -> PhraseItemSplitSendReleaseAction.InsertItem
        else -> PhraseItemSplitSendReleaseAction.None
    }
}
