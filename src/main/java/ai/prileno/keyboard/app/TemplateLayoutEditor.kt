/*
 * Holds an immutable draft of a template layout built from a TemplateLayoutSnapshot. Each edit
 * method returns a new copy, and the list getters are recomputed from the snapshot's items and the
 * working full order on every read. Reordering rewrites that order and switches between the
 * snapshot's own order mode and Custom. Hiding flips ids in a list kept in full-order sequence,
 * and toSaveRequest packages the draft with the snapshot's revision.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.TemplateLayoutItem
import ai.prileno.keyboard.core.TemplateLayoutOrderMode
import ai.prileno.keyboard.core.TemplateLayoutSaveRequest
import ai.prileno.keyboard.core.TemplateLayoutSnapshot

/**
 * The constructor is private, so every instance comes from from() or a copy of one, and hidden ids
 * are always normalized against fullOrder.
 */
internal data class TemplateLayoutEditor private constructor(
    val source: TemplateLayoutSnapshot,
    val orderMode: TemplateLayoutOrderMode,
    val orderedTemplateIds: List<String>,
    val hiddenTemplateIds: List<String>,
    private val fullOrder: List<String>,
) {
    /**
     * Follows fullOrder and drops any id that has no item in the snapshot.
     */
    val anchorItems
        get() = fullOrder.mapNotNull { itemsById[it] }

    val availableItems
        get() = anchorItems.filter { it.published && !it.dormant && it.availability == "available" }

    val visibleItems
        get() = availableItems.filterNot { it.templateId in hiddenTemplateIds }

    val hiddenAvailableItems
        get() = availableItems.filter { it.templateId in hiddenTemplateIds }

    /**
     * Example: 6 items, 2 of them unpublished or not available, gives 2.
     */
    val unavailableIntentCount get() = anchorItems.size - availableItems.size

    /**
     * Hidden ids are compared as sets, so the same ids in another sequence do not count as a
     * change, while the order list must match exactly.
     */
    val isDirty
        get() = orderMode != source.orderMode ||
            orderedTemplateIds != source.orderedTemplateIds ||
            hiddenTemplateIds.toSet() != source.hiddenTemplateIds.toSet()

    /**
     * This is false when nothing is available, so an empty platform is not reported as everything
     * hidden.
     */
    val hidesEveryAvailableTemplate get() = availableItems.isNotEmpty() && visibleItems.isEmpty()

    val canShowAll get() = hiddenAvailableItems.isNotEmpty()

    val canResetEverything
        get() = orderMode == TemplateLayoutOrderMode.Custom || hiddenTemplateIds.isNotEmpty()

    /**
     * The map is rebuilt on every read, and with duplicate ids the last item wins.
     */
    private val itemsById get() = source.layoutItems.associateBy { it.templateId }

    companion object {
        fun from(snapshot: TemplateLayoutSnapshot): TemplateLayoutEditor {
            // The working order starts from the snapshot's item sequence, not from its
            // orderedTemplateIds.
            val canonical = snapshot.layoutItems.map { it.templateId }
            return TemplateLayoutEditor(
                source = snapshot,
                orderMode = snapshot.orderMode,
                orderedTemplateIds = snapshot.orderedTemplateIds,
                hiddenTemplateIds = normalizeHiddenTemplateIds(snapshot.hiddenTemplateIds, canonical),
                fullOrder = canonical,
            )
        }

        private fun normalizeHiddenTemplateIds(hiddenTemplateIds: Collection<String>, canonicalOrder: List<String>): List<String> {
            val hidden = hiddenTemplateIds.toSet()
            // Removes ids outside the order, duplicates and input sequence: hidden {c, x, a} with
            // order [a, b, c] gives [a, c].
            return canonicalOrder.filter { it in hidden }
        }
    }

    // Writes the new visible order into the slots the visible templates take in the full order.
    fun reorderVisible(visibleTemplateIds: List<String>): TemplateLayoutEditor {
        val currentVisible = visibleItems.map { it.templateId }
        // Returns this unchanged unless the argument is a new permutation of the current visible
        // ids.
        if (visibleTemplateIds.size != currentVisible.size || visibleTemplateIds.toSet() != currentVisible.toSet() || visibleTemplateIds == currentVisible) return this
        val visibleSlots = currentVisible.toSet()
        val replacements = visibleTemplateIds.iterator()
        // Hidden and unavailable ids keep their slots: full [a, h, b, c] with visible [a, b, c]
        // reordered to [c, a, b] gives [c, h, a, b].
        return withCanonicalOrder(fullOrder.map { if (it in visibleSlots) replacements.next() else it })
    }

    fun toggleHidden(templateId: String): TemplateLayoutEditor {
        // Unknown or unavailable ids are ignored.
        if (availableItems.none { it.templateId == templateId }) return this
        val nextHidden = LinkedHashSet(hiddenTemplateIds)
        // remove returns false when the id was not hidden, so it is added instead, which flips its
        // state.
        if (!nextHidden.remove(templateId)) nextHidden += templateId
        return copy(hiddenTemplateIds = normalizeHiddenTemplateIds(nextHidden, fullOrder))
    }

    fun showAll(): TemplateLayoutEditor {
        val available = availableItems.map { it.templateId }.toHashSet()
        // Only available ids are shown again; hidden ids of unavailable templates stay hidden.
        return copy(hiddenTemplateIds = normalizeHiddenTemplateIds(hiddenTemplateIds.filterNot { it in available }, fullOrder))
    }

    /**
     * An order equal to the snapshot's item order restores the snapshot's own mode and order list,
     * so moving cards back clears those changes; any other order becomes Custom.
     */
    private fun withCanonicalOrder(canonicalOrder: List<String>): TemplateLayoutEditor =
        if (canonicalOrder == source.layoutItems.map { it.templateId }) copy(
            orderMode = source.orderMode,
            orderedTemplateIds = source.orderedTemplateIds,
            hiddenTemplateIds = normalizeHiddenTemplateIds(hiddenTemplateIds, canonicalOrder),
            fullOrder = canonicalOrder,
        ) else copy(
            orderMode = TemplateLayoutOrderMode.Custom,
            orderedTemplateIds = canonicalOrder,
            hiddenTemplateIds = normalizeHiddenTemplateIds(hiddenTemplateIds, canonicalOrder),
            fullOrder = canonicalOrder,
        )

    /**
     * expectedRevision is the snapshot's revision, which edits never change, so the request refers
     * to the state the draft began from.
     */
    fun toSaveRequest(mutationId: String) = TemplateLayoutSaveRequest(
        expectedRevision = source.preferenceRevision,
        orderMode = orderMode,
        orderedTemplateIds = orderedTemplateIds,
        hiddenTemplateIds = hiddenTemplateIds,
        mutationId = mutationId,
    )
}
