package ai.prileno.keyboard.app

/**
 * Result of a template snapshot persistence attempt.
 */
internal data class TemplateSnapshotReconcileResult<T>(
    val value: T,
    val saveResult: HelpReplyTemplateSnapshotSaveResult,
    val refetched: Boolean,
)
