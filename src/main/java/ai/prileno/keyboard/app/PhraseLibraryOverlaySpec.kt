/*
 * Holds the overlay's layout constants and builds its state. state() builds a filter index from
 * the data, drops unknown selected tags, and filters the items. It then adds tag rows from
 * tagGroupRows and an empty-results text chosen by whether the library has any items.
 */
package ai.prileno.keyboard.app

internal object PhraseLibraryOverlaySpec {
    const val tagPanelEmptyText = "还没有标签"
    const val RESULT_ITEM_MAX_LINES = 2
    const val TAG_CHIP_HEIGHT_DP = 30
    const val MIN_TAG_PANEL_HEIGHT_DP = 128
    const val TAG_PANEL_HEIGHT_RATIO = 0.48f
    const val GROUP_ROW_SPACING_DP = 10
    const val GROUP_TITLE_CHIP_SPACING_DP = 6
    const val RESULT_ITEM_SPACING_DP = 8

    /**
     * Example: 200 dp available gives 96 from the ratio, so the 128 dp minimum wins; 400 dp gives
     * 192.
     */
    fun tagPanelHeight(availableHeightDp: Int): Int {
        return maxOf(
            MIN_TAG_PANEL_HEIGHT_DP,
            (availableHeightDp * TAG_PANEL_HEIGHT_RATIO).toInt(),
        )
    }

    /**
     * Rows follow the tagGroups order, and groups without tags still get an empty row.
     */
    fun tagGroupRows(data: PhraseLibraryViewData): List<PhraseLibraryKeyboardGroupRow> {
        val validGroupIds = data.tagGroups.map { it.id }.toSet()
        val tagsByGroupId = data.tags.groupBy { tag ->
            tag.groupId?.takeIf { it in validGroupIds } ?: "__ungrouped"
        }
        return data.tagGroups.map { group ->
            PhraseLibraryKeyboardGroupRow(
                id = group.id,
                title = group.displayName,
                tags = tagsByGroupId[group.id].orEmpty(),
            )
        }.toMutableList().also { rows ->
            if (tagsByGroupId.containsKey("__ungrouped")) {
                rows += PhraseLibraryKeyboardGroupRow(
                    id = "__ungrouped",
                    title = "其他",
                    tags = tagsByGroupId["__ungrouped"].orEmpty(),
                )
            }
        }
    }

    fun state(
        data: PhraseLibraryViewData,
        selectedTagIds: Set<String>,
    ): PhraseLibraryOverlayState {
        // The index is rebuilt on each call, so its cost grows with the number of items and tags.
        val index = PhraseLibraryFilterIndex(data)
        // Unknown selected ids are dropped, so selectedTagIds holds only tags that currently exist.
        val activeSelection = index.validSelection(selectedTagIds)
        val visibleItems = index.items(activeSelection)
        return PhraseLibraryOverlayState(
            tagRows = tagGroupRows(data),
            selectedTagIds = activeSelection,
            items = visibleItems,
            resultsEmptyText = when {
                visibleItems.isNotEmpty() -> null
                data.items.isEmpty() -> "还没有话术"
                else -> "没有匹配的话术"
            },
        )
    }
}
