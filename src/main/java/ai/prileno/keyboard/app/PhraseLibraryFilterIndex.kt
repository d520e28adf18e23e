/*
 * Filters phrase items by selected tag ids, with the lookup maps built once at construction.
 * items() drops unknown tags, joins tags of the same group with OR and separate groups with AND,
 * and keeps the original item order.
 */
package ai.prileno.keyboard.app

class PhraseLibraryFilterIndex(
    data: PhraseLibraryViewData = PhraseLibraryViewData(),
) {
    private val orderedItems = data.items
    private val activeTagIds = data.tags.map { it.id }.toSet()
    /**
     * Tags whose groupId is null or names no existing group map to "__ungrouped", so they are all
     * OR-ed together as one group.
     */
    private val groupIdByTagId: Map<String, String>
    private val itemIdsByTagId: Map<String, Set<String>>

    init {
        val groupIds = data.tagGroups.map { it.id }.toSet()
        groupIdByTagId = data.tags.associate { tag ->
            tag.id to (tag.groupId?.takeIf { it in groupIds } ?: "__ungrouped")
        }
        // Item tag ids absent from data.tags are skipped, so they can never make an item match.
        itemIdsByTagId = data.items
            .flatMap { item ->
                item.tagIds
                    .filter { it in activeTagIds }
                    .map { tagId -> tagId to item.id }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
    }

    fun validSelection(selectedTagIds: Set<String>): Set<String> {
        return selectedTagIds.intersect(activeTagIds)
    }

    fun items(matching: Set<String>): List<PhraseLibraryItem> {
        val activeSelection = validSelection(matching)
        // An empty or fully unknown selection returns every item unfiltered.
        if (activeSelection.isEmpty()) return orderedItems
        // Tags in the same group are OR-ed, different groups are AND-ed (smallest group first).
        val groupedSelection = activeSelection
            .groupBy { groupIdByTagId[it] ?: "__ungrouped" }
            .values
            .map { tagIds ->
                tagIds.fold(emptySet<String>()) { union, tagId ->
                    union + (itemIdsByTagId[tagId] ?: emptySet())
                }
            }
            .sortedBy { it.size }
        // Example: tags a and b in one group match items {1} and {2}, tag c in another matches
        // {2,3}; the groups become {1,2} and {2,3}, giving {2}. An empty intersection returns at
        // once.
        val matchedIds = groupedSelection
            .firstOrNull()
            ?.let { firstGroup ->
                groupedSelection.drop(1).fold(firstGroup) { intersection, group ->
                    intersection.intersect(group).ifEmpty { return emptyList() }
                }
            }
            ?: return emptyList()
        // Filtering orderedItems keeps the input order rather than the order of the matched set.
        return orderedItems.filter { it.id in matchedIds }
    }
}
