/*
 * Three possible origins of a selected image; RecentPhoto requires a MediaStore id, while Picker
 * and Clipboard hold an optional one plus a flag.
 */
package ai.prileno.keyboard.app

sealed interface OpeningImageSource {
    data class RecentPhoto(val mediaStoreId: String) : OpeningImageSource
    data class Picker(val mediaStoreId: String?, val persistable: Boolean) : OpeningImageSource
    data class Clipboard(val mediaStoreId: String?, val importedToAppCache: Boolean) : OpeningImageSource
}
