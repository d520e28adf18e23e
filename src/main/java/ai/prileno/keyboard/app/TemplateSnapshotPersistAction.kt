package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot

/**
 * Every snapshot saved through this action uses the cache scope fixed at construction.
 */
internal class TemplateSnapshotPersistAction(
    private val activity: MainActivity,
    private val requestScope: HelpReplyTemplateCacheScope,
) : (HelpReplyTemplateSnapshot) -> HelpReplyTemplateSnapshotSaveResult {
    override fun invoke(snapshot: HelpReplyTemplateSnapshot): HelpReplyTemplateSnapshotSaveResult =
        activity.persistHelpReplyTemplateSnapshot(snapshot, requestScope)
}
