/*
 * Pure transitions for the selected-image list: each call returns the next state with counts and
 * bumps the revision only when the list changes. Toggle delegates to remove or append, and append
 * uses the batch path.
 */
package ai.prileno.keyboard.app

object OpeningImageSelectionReducer {
    fun append(state: OpeningImageSelectionState, image: OpeningSelectedImage): OpeningImageSelectionMutationResult =
        appendMany(state, listOf(image))

    fun appendMany(
        state: OpeningImageSelectionState,
        images: List<OpeningSelectedImage>,
    ): OpeningImageSelectionMutationResult {
        if (images.isEmpty()) return OpeningImageSelectionMutationResult(state = state)
        val next = state.images.toMutableList()
        var accepted = 0
        var duplicate = 0
        var full = 0
        // Duplicates are checked before the cap and also against earlier images in the same batch,
        // so a duplicate is never counted as full. E.g. with 2 selected and 3 new distinct images,
        // 1 is accepted and 2 are rejected as full.
        images.forEach { image ->
            when {
                next.any { it.dedupeKey == image.dedupeKey } -> duplicate++
                // At most 3 images can be selected.
                next.size >= 3 -> full++
                else -> {
                    next.add(image)
                    accepted++
                }
            }
        }
        val changed = accepted > 0
        val nextState = if (changed) {
            // The revision rises once per call, however many images were accepted.
            state.copy(images = next, revision = state.revision + 1)
        } else {
            state
        }
        return OpeningImageSelectionMutationResult(
            state = nextState,
            acceptedCount = accepted,
            duplicateCount = duplicate,
            rejectedFullCount = full,
            changed = changed,
        )
    }

    fun toggleRecentPhoto(
        state: OpeningImageSelectionState,
        item: OpeningPhotoLibraryItem,
    ): OpeningImageSelectionMutationResult {
        val selected = OpeningSelectedImageFactory.recentPhoto(item)
        // Matches by dedupe key or by URI, so a photo added through another path still toggles
        // off.
        val existing = state.images.firstOrNull { image ->
            image.dedupeKey == selected.dedupeKey || image.uri == item.uri
        }
        return if (existing != null) {
            remove(state, existing.id)
        } else {
            append(state, selected)
        }
    }

    fun remove(
        state: OpeningImageSelectionState,
        selectedImageId: String,
    ): OpeningImageSelectionMutationResult {
        val next = state.images.filterNot { it.id == selectedImageId }
        // Unknown id: the same state is returned, marked unchanged.
        if (next.size == state.images.size) return OpeningImageSelectionMutationResult(state = state)
        return OpeningImageSelectionMutationResult(
            state = state.copy(images = next, revision = state.revision + 1),
            changed = true,
        )
    }

    fun clear(state: OpeningImageSelectionState): OpeningImageSelectionState =
        if (state.images.isEmpty()) state else OpeningImageSelectionState(revision = state.revision + 1)
}
