/*
 * Names one photo-library entry by its id and its URI string.
 */
package ai.prileno.keyboard.app

data class OpeningPhotoLibraryItem(
    val id: String,
    val uri: String
)
