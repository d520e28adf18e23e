package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem

/** Appends the items durably only when there is at least one. */
internal class AppendNonEmptyOpeningResume(
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit,
) : (List<AdoptionBatchItem>, AdoptionOpeningResumeMutation) -> Unit {
    override fun invoke(items: List<AdoptionBatchItem>, mutation: AdoptionOpeningResumeMutation) {
        // The mutation is not consulted, and an empty list never reaches appendDurably.
        if (items.isNotEmpty()) appendDurably(items)
    }
}
