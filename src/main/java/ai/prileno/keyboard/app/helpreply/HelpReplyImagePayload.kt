/*
 * Describes one imported image: its id, source URI, optional local and thumbnail files, dedupe
 * key, origin, content types, byte size and pixel dimensions.
 */
package ai.prileno.keyboard.app.helpreply

data class HelpReplyImagePayload(
    val id: String,
    val sourceUri: String,
    val localFilePath: String?,
    val thumbnailPath: String?,
    val dedupeKey: String,
    val origin: HelpReplyImageOrigin,
    val contentType: String,
    val sourceContentType: String?,
    val byteSize: Long,
    val width: Int,
    val height: Int,
)
