/*
 * Pairs an optional split-send preview state with an optional message, either of which may be
 * null.
 */
package ai.prileno.keyboard.app

internal data class PhraseSplitSendStartResult(
    val state: SplitSendPreviewState?,
    val message: String?,
)
