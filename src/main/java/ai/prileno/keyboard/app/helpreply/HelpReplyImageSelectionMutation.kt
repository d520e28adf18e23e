/*
 * Result of one change to the selection: the new state, counts of accepted and duplicate images,
 * rejected counts split by reason, released local file paths, and a changed flag; every count
 * defaults to zero.
 */
package ai.prileno.keyboard.app.helpreply

internal data class HelpReplyImageSelectionMutation(
    val state: HelpReplyImageSelectionState,
    val acceptedCount: Int = 0,
    val duplicateCount: Int = 0,
    val rejectedFullCount: Int = 0,
    val rejectedImageTooLargeCount: Int = 0,
    val rejectedTotalTooLargeCount: Int = 0,
    val releasedLocalFilePaths: List<String> = emptyList(),
    val changed: Boolean = false,
)
