/*
 * Drops soft-deleted library entries, meaning those with non-null deletedAt, in cascade: groups
 * first, then tags, then items. A tag survives only if it is undeleted and either has no group or
 * belongs to a surviving group.
 */
@file:JvmName("KeyboardLayoutPlanKt")

package ai.prileno.keyboard.app

fun PhraseLibraryViewData.activeOnly(): PhraseLibraryViewData {
    val activeTagGroups = tagGroups.filter { it.deletedAt == null }
    val activeGroupIds = activeTagGroups.map(PhraseLibraryTagGroup::id).toSet()
    val activeTags = tags.filter { tag ->
        tag.deletedAt == null && (tag.groupId == null || tag.groupId in activeGroupIds)
    }
    val activeTagIds = activeTags.map(PhraseLibraryTag::id).toSet()
    // Surviving items keep only the tag ids that are still active.
    return PhraseLibraryViewData(
        items =
            items.filter { it.deletedAt == null }.map { item ->
                item.copy(tagIds = item.tagIds.filter { it in activeTagIds })
            },
        tags = activeTags,
        tagGroups = activeTagGroups,
    )
}
