/*
 * An image chosen as a source, plus a way to turn its dedupe key into a string token.
 */
package ai.prileno.keyboard.app

data class OpeningSelectedImage(
    val id: String,
    val uri: String,
    val source: OpeningImageSource,
    val dedupeKey: OpeningImageDedupeKey,
) {
    /**
     * The media and uri prefixes keep a MediaStore key and a uri key that share the same text from
     * producing the same token.
     */
    fun canonicalTokenPart(): String {
        return when (val key = dedupeKey) {
            is OpeningImageDedupeKey.MediaStoreImage -> "media:${key.id}"
            is OpeningImageDedupeKey.UriKey -> "uri:${key.uri}"
        }
    }
}
