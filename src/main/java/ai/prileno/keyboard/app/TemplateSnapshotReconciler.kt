/*
 * Saves a template snapshot value; only an incomparable-version rejection triggers one refetch and
 * one save of the fetched value, reported with refetched set to true.
 */
package ai.prileno.keyboard.app

internal object TemplateSnapshotReconciler {
    /**
     * Persist once. An incomparable-version rejection refetches once and persists the fresh value once.
     */
    fun <T> persistWithOneAuthoritativeRefetch(
        initial: T,
        persist: (T) -> HelpReplyTemplateSnapshotSaveResult,
        refetch: () -> T,
    ): TemplateSnapshotReconcileResult<T> {
        val first = persist(initial)
        if (first is HelpReplyTemplateSnapshotSaveResult.Rejected &&
            first.reason == HelpReplyTemplateSnapshotRejection.IncomparableVersion
        ) {
            val authoritative = refetch()
            // The second save result is returned as is, so a second rejection does not refetch
            // again.
            return TemplateSnapshotReconcileResult(authoritative, persist(authoritative), true)
        }
        return TemplateSnapshotReconcileResult(initial, first, false)
    }
}
