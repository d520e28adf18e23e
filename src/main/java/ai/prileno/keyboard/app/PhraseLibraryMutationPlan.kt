/*
 * Applies one change (create, update, soft-delete or reorder) to a phrase library snapshot of
 * items, tags and tag groups, and returns a new copy built with data.copy. The input lists are
 * never mutated. Deletion stamps deletedAt instead of removing entries and cleans up references: a
 * deleted tag's id is stripped from items, and a deleted group is cleared from its tags. Order is
 * kept in zero-padded decimal strings. New entries go one RANK_STEP past the highest rank, and
 * moves take the midpoint between neighbours, renumbering active items when no gap is left.
 * Invalid input fails through require with an IllegalArgumentException.
 */
package ai.prileno.keyboard.app

import java.time.Instant

object PhraseLibraryMutationPlan {
    /**
     * Pads every rank to six digits so that equal-width strings sort the same way their numbers
     * do, e.g. 1024 becomes "001024".
     */
    private const val RANK_WIDTH = 6
    /**
     * Spacing between consecutive ranks. Halving a 1024 gap leaves room for ten inserts at the
     * same spot before rankBetween finds no gap.
     */
    private const val RANK_STEP = 1_024

    /**
     * The rank is computed over all items, deleted ones included, so a new item always lands after
     * every existing rank.
     */
    fun createItem(
        data: PhraseLibraryViewData,
        text: String,
        tagIds: List<String>,
        id: String,
    ): PhraseLibraryMutationResult<PhraseLibraryItem> {
        val item =
            PhraseLibraryItem(
                id = id,
                text = normalizedRequired(text, "话术正文"),
                tagIds = validTagIds(data, tagIds),
                sortRank = nextItemSortRank(data.items),
            )
        return PhraseLibraryMutationResult(data.copy(items = data.items + item), item)
    }

    /**
     * Matches by id only. Rank and deletedAt are carried over from the old item.
     */
    fun updateItem(
        data: PhraseLibraryViewData,
        id: String,
        text: String,
        tagIds: List<String>,
    ): PhraseLibraryMutationResult<PhraseLibraryItem> {
        // Set inside the eager map when the id matches. requireChanged then throws "话术不存在。" if it
        // is still null, so the !! below cannot fail.
        var updatedItem: PhraseLibraryItem? = null
        val items =
            data.items.map { item ->
                if (item.id != id) {
                    item
                } else {
                    val updated =
                        item.copy(
                            text = normalizedRequired(text, "话术正文"),
                            tagIds = validTagIds(data, tagIds),
                        )
                    updatedItem = updated
                    updated
                }
            }.requireChanged(updatedItem, "话术")
        return PhraseLibraryMutationResult(data.copy(items = items), updatedItem!!)
    }

    /**
     * The default timestamp is Instant.toString(), an ISO-8601 UTC text.
     */
    fun deleteItem(
        data: PhraseLibraryViewData,
        id: String,
        deletedAt: String = Instant.now().toString(),
    ): PhraseLibraryViewData {
        // An item that is already deleted counts as missing, so a second delete throws and keeps
        // the first timestamp.
        var deleted = false
        val items =
            data.items.map { item ->
                if (item.id != id || item.deletedAt != null) item else {
                    deleted = true
                    item.copy(deletedAt = deletedAt)
                }
            }
        require(deleted) { "话术不存在。" }
        return data.copy(items = items)
    }

    /**
     * Swaps the item with its adjacent active neighbour. For example, with active ranks 001024,
     * 002048, 003072, moving the third item up gives previous 001024 and next 002048, so only that
     * item becomes "001536".
     */
    fun moveItem(
        data: PhraseLibraryViewData,
        id: String,
        direction: PhraseLibraryMoveDirection,
    ): PhraseLibraryViewData {
        // Positions are taken from the order of data.items, not from comparing ranks.
        val activeItems = data.items.filter { it.deletedAt == null }.toMutableList()
        val currentIndex = activeItems.indexOfFirst { it.id == id }
        require(currentIndex >= 0) { "话术不存在。" }
        val targetIndex =
            when (direction) {
                PhraseLibraryMoveDirection.Up -> (currentIndex - 1).coerceAtLeast(0)
                PhraseLibraryMoveDirection.Down -> (currentIndex + 1).coerceAtMost(activeItems.lastIndex)
            }
        // At the first or last position, the coerced target equals the current index and the data
        // is returned unchanged.
        if (currentIndex == targetIndex) return data
        activeItems.add(targetIndex, activeItems.removeAt(currentIndex))
        val previous = activeItems.getOrNull(targetIndex - 1)?.sortRank
        val next = activeItems.getOrNull(targetIndex + 1)?.sortRank
        rankBetween(previous, next)?.let { rank ->
            return data.copy(items = data.items.map { item -> if (item.id == id) item.copy(sortRank = rank) else item })
        }
        // No gap left between the neighbours: renumber all active items.
        val ranksById = activeItems.mapIndexed { index, item -> item.id to sortableRank(index) }.toMap()
        // Renumbers active items in their new order as 001024, 002048 and so on. Deleted items
        // keep their old ranks.
        return data.copy(
            items = data.items.map { item -> ranksById[item.id]?.let { item.copy(sortRank = it) } ?: item },
        )
    }

    /**
     * targetIndex counts positions after the item is taken out, and it is clamped to 0..size. With
     * four items, moving index 1 to targetIndex 10 clamps to 3, the end. There previous is the
     * last rank and next is null, so the rank becomes previous + 1024.
     */
    fun reorderItem(
        data: PhraseLibraryViewData,
        id: String,
        targetIndex: Int,
    ): PhraseLibraryViewData {
        val activeItems = data.items.filter { it.deletedAt == null }.toMutableList()
        val currentIndex = activeItems.indexOfFirst { it.id == id }
        require(currentIndex >= 0) { "话术不存在。" }
        val item = activeItems.removeAt(currentIndex)
        val safeTargetIndex = targetIndex.coerceIn(0, activeItems.size)
        // Dropping the item back into its own slot changes nothing.
        if (currentIndex == safeTargetIndex) return data
        activeItems.add(safeTargetIndex, item)
        val previous = activeItems.getOrNull(safeTargetIndex - 1)?.sortRank
        val next = activeItems.getOrNull(safeTargetIndex + 1)?.sortRank
        rankBetween(previous, next)?.let { rank ->
            return data.copy(items = data.items.map { candidate -> if (candidate.id == id) candidate.copy(sortRank = rank) else candidate })
        }
        // No gap left between the neighbours: renumber all active items.
        val ranksById = activeItems.mapIndexed { index, candidate -> candidate.id to sortableRank(index) }.toMap()
        return data.copy(
            items = data.items.map { candidate -> ranksById[candidate.id]?.let { candidate.copy(sortRank = it) } ?: candidate },
        )
    }

    /**
     * A blank or null groupId creates an ungrouped tag.
     */
    fun createTag(
        data: PhraseLibraryViewData,
        displayName: String,
        groupId: String?,
        id: String,
    ): PhraseLibraryMutationResult<PhraseLibraryTag> {
        val tag =
            PhraseLibraryTag(
                id = id,
                displayName = normalizedRequired(displayName, "标签名称"),
                groupId = validGroupId(data, groupId),
                sortRank = nextTagSortRank(data.tags),
            )
        return PhraseLibraryMutationResult(data.copy(tags = data.tags + tag), tag)
    }

    fun updateTag(
        data: PhraseLibraryViewData,
        id: String,
        displayName: String,
        groupId: String?,
    ): PhraseLibraryMutationResult<PhraseLibraryTag> {
        var updatedTag: PhraseLibraryTag? = null
        val tags =
            data.tags.map { tag ->
                if (tag.id != id) {
                    tag
                } else {
                    val updated =
                        tag.copy(
                            displayName = normalizedRequired(displayName, "标签名称"),
                            groupId = validGroupId(data, groupId),
                        )
                    updatedTag = updated
                    updated
                }
            }.requireChanged(updatedTag, "标签")
        return PhraseLibraryMutationResult(data.copy(tags = tags), updatedTag!!)
    }

    fun deleteTag(
        data: PhraseLibraryViewData,
        id: String,
        deletedAt: String = Instant.now().toString(),
    ): PhraseLibraryViewData {
        var deleted = false
        val tags =
            data.tags.map { tag ->
                if (tag.id != id || tag.deletedAt != null) tag else {
                    deleted = true
                    tag.copy(deletedAt = deletedAt)
                }
            }
        require(deleted) { "标签不存在。" }
        // The id is removed from every item, deleted items included.
        val items = data.items.map { item -> item.copy(tagIds = item.tagIds.filterNot { it == id }) }
        return data.copy(tags = tags, items = items)
    }

    fun createTagGroup(
        data: PhraseLibraryViewData,
        displayName: String,
        id: String,
    ): PhraseLibraryMutationResult<PhraseLibraryTagGroup> {
        val group =
            PhraseLibraryTagGroup(
                id = id,
                displayName = normalizedRequired(displayName, "标签组名称"),
                sortRank = nextGroupSortRank(data.tagGroups),
            )
        return PhraseLibraryMutationResult(data.copy(tagGroups = data.tagGroups + group), group)
    }

    fun updateTagGroup(
        data: PhraseLibraryViewData,
        id: String,
        displayName: String,
    ): PhraseLibraryMutationResult<PhraseLibraryTagGroup> {
        var updatedGroup: PhraseLibraryTagGroup? = null
        val groups =
            data.tagGroups.map { group ->
                if (group.id != id) {
                    group
                } else {
                    val updated = group.copy(displayName = normalizedRequired(displayName, "标签组名称"))
                    updatedGroup = updated
                    updated
                }
            }.requireChanged(updatedGroup, "标签组")
        return PhraseLibraryMutationResult(data.copy(tagGroups = groups), updatedGroup!!)
    }

    fun deleteTagGroup(
        data: PhraseLibraryViewData,
        id: String,
        deletedAt: String = Instant.now().toString(),
    ): PhraseLibraryViewData {
        var deleted = false
        val groups =
            data.tagGroups.map { group ->
                if (group.id != id || group.deletedAt != null) group else {
                    deleted = true
                    group.copy(deletedAt = deletedAt)
                }
            }
        require(deleted) { "标签组不存在。" }
        // Tags of the deleted group remain but become ungrouped.
        val tags = data.tags.map { tag -> if (tag.groupId == id) tag.copy(groupId = null) else tag }
        return data.copy(tagGroups = groups, tags = tags)
    }

    /**
     * Trims before the emptiness check, so whitespace-only input is rejected and stored text has
     * no outer spaces.
     */
    private fun normalizedRequired(
        value: String,
        fieldName: String,
    ): String = value.trim().also { require(it.isNotEmpty()) { "${fieldName}不能为空。" } }

    private fun validTagIds(
        data: PhraseLibraryViewData,
        tagIds: List<String>,
    ): List<String> {
        // Only ids of tags in data.activeOnly() pass. distinct keeps first-occurrence order, e.g.
        // [a, b, a] becomes [a, b].
        val activeTagIds = data.activeOnly().tags.map { it.id }.toSet()
        val uniqueTagIds = tagIds.distinct()
        require(uniqueTagIds.all { it in activeTagIds }) { "标签不存在。" }
        return uniqueTagIds
    }

    private fun validGroupId(
        data: PhraseLibraryViewData,
        groupId: String?,
    ): String? {
        // Null and blank both mean no group and skip the lookup.
        val normalizedGroupId = groupId?.takeIf { it.isNotBlank() }
        if (normalizedGroupId == null) return null
        require(data.activeOnly().tagGroups.any { it.id == normalizedGroupId }) { "标签组不存在。" }
        return normalizedGroupId
    }

    private fun nextItemSortRank(items: List<PhraseLibraryItem>): String = next(items.map { it.sortRank })

    private fun nextTagSortRank(tags: List<PhraseLibraryTag>): String = next(tags.map { it.sortRank })

    private fun nextGroupSortRank(groups: List<PhraseLibraryTagGroup>): String = next(groups.map { it.sortRank })

    private fun next(ranks: List<String>): String {
        // Ranks that do not parse as Int are ignored, and an empty list starts at 1024. For
        // ["001024", "002048"] the result is 3072, giving "003072".
        val value = ranks.mapNotNull { it.toIntOrNull() }.maxOrNull()?.plus(RANK_STEP) ?: RANK_STEP
        return rankValue(value)
    }

    /**
     * Index 0 maps to "001024" and index 1 to "002048", matching the spacing used by next.
     */
    private fun sortableRank(index: Int): String = rankValue((index + 1) * RANK_STEP)

    /**
     * Returns null when no integer fits strictly between the neighbours, which makes callers
     * renumber. A neighbour rank that does not parse counts as absent. Examples: no neighbours
     * gives 1024; only next 001024 gives 512; only next 000001 gives null; previous 1024 and next
     * 1025 give null.
     */
    private fun rankBetween(
        previous: String?,
        next: String?,
    ): String? {
        val previousValue = previous?.toIntOrNull()
        val nextValue = next?.toIntOrNull()
        val value =
            when {
                previousValue == null && nextValue == null -> RANK_STEP
                previousValue == null && nextValue != null && nextValue > 1 -> nextValue / 2
                previousValue != null && nextValue == null -> previousValue + RANK_STEP
                previousValue != null && nextValue != null && nextValue - previousValue > 1 -> previousValue + ((nextValue - previousValue) / 2)
                else -> null
            }
        return value?.let(::rankValue)
    }

    /**
     * padStart never truncates, so a value above 999999 yields a longer string.
     */
    private fun rankValue(value: Int): String = value.toString().padStart(RANK_WIDTH, '0')

    /**
     * Returns the receiver untouched and serves only to check the value captured during the
     * preceding map.
     */
    private fun <T, V> List<T>.requireChanged(
        value: V?,
        entityName: String,
    ): List<T> = requireNotNull(value) { "${entityName}不存在。" }.let { this }
}
