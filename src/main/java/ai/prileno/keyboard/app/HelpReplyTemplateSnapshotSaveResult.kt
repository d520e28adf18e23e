/*
 * Result of saving a template snapshot: either the saved snapshot or one rejection reason.
 */
package ai.prileno.keyboard.app

internal sealed interface HelpReplyTemplateSnapshotSaveResult {
    data class Saved(val snapshot: CachedHelpReplyTemplateSnapshot) : HelpReplyTemplateSnapshotSaveResult
    data class Rejected(val reason: HelpReplyTemplateSnapshotRejection) : HelpReplyTemplateSnapshotSaveResult
}
