/*
 * Holds one split-send gesture's owner, its raw down coordinates and its latest translation in dp.
 */
package ai.prileno.keyboard.app.surface

internal data class ActiveSplitSendGesture(
    val owner: SplitSendGestureOwner,
    val downRawX: Float,
    val downRawY: Float,
    val latestTranslationXDp: Float,
    val latestTranslationYDp: Float,
)
