package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem

/** Appends the items durably only when there is at least one. */
internal class AppendNonEmptyLiveContent(
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit,
) : (List<AdoptionBatchItem>, AdoptionLiveContentMutation) -> Unit {
    override fun invoke(items: List<AdoptionBatchItem>, mutation: AdoptionLiveContentMutation) {
        // The live-content mutation is ignored, and only a non-empty item list is passed on.
        if (items.isNotEmpty()) appendDurably(items)
    }
}
