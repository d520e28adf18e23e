package ai.prileno.keyboard.app

/**
 * What makes two opening images the same: the media store id where there is one, else the uri.
 */
sealed interface OpeningImageDedupeKey {
    data class MediaStoreImage(val id: String) : OpeningImageDedupeKey
    data class UriKey(val uri: String) : OpeningImageDedupeKey
}
