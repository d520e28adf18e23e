/*
 * Immutable snapshot of the chosen opening images and a revision number, exposing derived views of
 * them and a duplicate check against photo-library items.
 */
package ai.prileno.keyboard.app

// A selection holds at most three images.
data class OpeningImageSelectionState(
    val images: List<OpeningSelectedImage> = emptyList(),
    val revision: Int = 0,
) {
    val isEmpty: Boolean get() = images.isEmpty()
    val count: Int get() = images.size
    val isFull: Boolean get() = count >= 3
    /**
     * Clamped at zero, so a list holding more than three images still reports 0 remaining.
     */
    val remainingCount: Int get() = (3 - count).coerceAtLeast(0)
    val uris: List<String> get() = images.map { it.uri }
    val recentPhotoIds: Set<String> get() = images.mapNotNull { (it.source as? OpeningImageSource.RecentPhoto)?.mediaStoreId }.toSet()
    /**
     * Null when empty; otherwise each image's canonical part joined by newlines, so the image
     * order changes the token.
     */
    val sourceToken: String? get() = if (images.isEmpty()) null else images.joinToString("\n") { it.canonicalTokenPart() }

    fun containsPhotoLibraryItem(item: OpeningPhotoLibraryItem): Boolean =
        images.any { it.dedupeKey == OpeningImageDedupeKey.MediaStoreImage(item.id) || it.uri == item.uri }
}
