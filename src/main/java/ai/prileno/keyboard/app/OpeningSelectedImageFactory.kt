/*
 * Builds selected images for three sources: recent photos, the picker and the clipboard. Each
 * builder first picks a dedupe key, preferring a MediaStore id and falling back to the uri, then
 * derives an id from that key.
 */
package ai.prileno.keyboard.app

object OpeningSelectedImageFactory {
    /**
     * Recent photos always carry a MediaStore key, taken from the item id.
     */
    fun recentPhoto(item: OpeningPhotoLibraryItem): OpeningSelectedImage {
        val dedupeKey = OpeningImageDedupeKey.MediaStoreImage(item.id)
        return OpeningSelectedImage(
            id = stableImageId("recent", dedupeKey, item.uri),
            uri = item.uri,
            source = OpeningImageSource.RecentPhoto(item.id),
            dedupeKey = dedupeKey,
        )
    }

    fun picker(
        uri: String,
        persistable: Boolean = false,
    ): OpeningSelectedImage {
        // When no MediaStore id can be read from the uri, the raw uri becomes the dedupe key.
        val mediaStoreId = mediaStoreIdFromUri(uri)
        val dedupeKey = if (mediaStoreId != null) {
            OpeningImageDedupeKey.MediaStoreImage(mediaStoreId)
        } else {
            OpeningImageDedupeKey.UriKey(uri)
        }
        return OpeningSelectedImage(
            id = stableImageId("picker", dedupeKey, uri),
            uri = uri,
            source = OpeningImageSource.Picker(
                mediaStoreId = mediaStoreId,
                persistable = persistable,
            ),
            dedupeKey = dedupeKey,
        )
    }

    fun clipboard(
        uri: String,
        importedToAppCache: Boolean,
        dedupeUri: String = uri,
    ): OpeningSelectedImage {
        // The dedupe key and the MediaStore id come from dedupeUri, while the id hash and the
        // stored uri use uri. A cached copy can therefore dedupe against the uri it was copied
        // from.
        val mediaStoreId = mediaStoreIdFromUri(dedupeUri)
        val dedupeKey = if (mediaStoreId != null) {
            OpeningImageDedupeKey.MediaStoreImage(mediaStoreId)
        } else {
            OpeningImageDedupeKey.UriKey(dedupeUri)
        }
        return OpeningSelectedImage(
            id = stableImageId("clipboard", dedupeKey, uri),
            uri = uri,
            source = OpeningImageSource.Clipboard(
                mediaStoreId = mediaStoreId,
                importedToAppCache = importedToAppCache,
            ),
            dedupeKey = dedupeKey,
        )
    }

    /**
     * The id is deterministic, so the same inputs always give the same id. Because sourceKind is
     * part of the hash, the same photo added through recent and through the picker gets different
     * ids but the same dedupe key.
     */
    private fun stableImageId(
        sourceKind: String,
        dedupeKey: OpeningImageDedupeKey,
        uri: String,
    ): String {
        return "opening_" + sha256("$sourceKind|${dedupeKey.token()}|$uri").take(16)
    }
}
