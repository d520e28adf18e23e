/*
 * Persists an opening image selection as one JSON string in app preferences and reads it back.
 * save encodes each image through encodeSource and encodeDedupeKey, or removes the key when no
 * images remain. load goes through decode, which runs decodeImage on each entry, and decodeImage
 * in turn uses decodeSource and decodeDedupeKey. Entries that cannot be used are dropped, and a
 * parse failure yields an empty state.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class OpeningImageSelectionStore(private val context: Context) {
    private val prefs: SharedPreferences = AppPrefs.prefs(context)

    fun load(): OpeningImageSelectionState {
        val raw = prefs.getString(KEY_OPENING_IMAGE_SELECTION, null)
        // A missing or blank value returns the default empty state with revision 0 without calling
        // the parser.
        if (raw.isNullOrBlank()) return OpeningImageSelectionState()
        return decode(raw)
    }

    fun save(state: OpeningImageSelectionState) {
        prefs.edit().apply {
            // An empty selection deletes the key instead of storing an empty array, so its
            // revision is not kept and a later load returns revision 0.
            if (state.images.isEmpty()) remove(KEY_OPENING_IMAGE_SELECTION) else putString(KEY_OPENING_IMAGE_SELECTION, encode(state))
        }.apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_OPENING_IMAGE_SELECTION).apply()
    }

    private fun encode(state: OpeningImageSelectionState): String {
        val root = JSONObject().put("revision", state.revision)
        val images = JSONArray()
        state.images.forEach { image ->
            images.put(
                JSONObject()
                    .put("id", image.id)
                    .put("uri", image.uri)
                    .put("source", encodeSource(image.source))
                    .put("dedupeKey", encodeDedupeKey(image.dedupeKey)),
            )
        }
        root.put("images", images)
        return root.toString()
    }

    // Falls back to an empty selection when the stored JSON cannot be parsed.
    private fun decode(raw: String): OpeningImageSelectionState = runCatching {
        val root = JSONObject(raw)
        val array = root.optJSONArray("images") ?: JSONArray()
        // Unusable entries are skipped before take(3), so with five stored entries and the second
        // invalid, entries 1, 3 and 4 are kept.
        val images = (0 until array.length()).mapNotNull { index -> decodeImage(array.optJSONObject(index)) }.take(3)
        // A negative stored revision is clamped to 0.
        OpeningImageSelectionState(
            images = images,
            revision = root.optInt("revision", 0).coerceAtLeast(0),
        )
    }.getOrDefault(OpeningImageSelectionState())

    /**
     * putOpt leaves out a null mediaStoreId, and decodeSource reads the missing field back as null
     * through optString's empty default.
     */
    private fun encodeSource(source: OpeningImageSource): JSONObject = when (source) {
        is OpeningImageSource.RecentPhoto -> JSONObject().put("type", "recent").put("mediaStoreId", source.mediaStoreId)
        is OpeningImageSource.Picker -> JSONObject().put("type", "picker").putOpt("mediaStoreId", source.mediaStoreId).put("persistable", source.persistable)
        is OpeningImageSource.Clipboard -> JSONObject().put("type", "clipboard").putOpt("mediaStoreId", source.mediaStoreId).put("importedToAppCache", source.importedToAppCache)
    }

    private fun decodeSource(root: JSONObject?): OpeningImageSource? {
        val obj = root ?: return null
        // An unknown or missing type gives null, as does a recent entry without a non-blank
        // mediaStoreId; missing boolean flags default to false.
        return when (obj.optString("type")) {
            "recent" -> obj.optString("mediaStoreId").takeIf { it.isNotBlank() }?.let { OpeningImageSource.RecentPhoto(mediaStoreId = it) }
            "picker" -> OpeningImageSource.Picker(mediaStoreId = obj.optString("mediaStoreId").takeIf { it.isNotBlank() }, persistable = obj.optBoolean("persistable", false))
            "clipboard" -> OpeningImageSource.Clipboard(mediaStoreId = obj.optString("mediaStoreId").takeIf { it.isNotBlank() }, importedToAppCache = obj.optBoolean("importedToAppCache", false))
            else -> null
        }
    }

    private fun encodeDedupeKey(dedupeKey: OpeningImageDedupeKey): JSONObject = when (dedupeKey) {
        is OpeningImageDedupeKey.MediaStoreImage -> JSONObject().put("type", "media").put("id", dedupeKey.id)
        is OpeningImageDedupeKey.UriKey -> JSONObject().put("type", "uri").put("uri", dedupeKey.uri)
    }

    private fun decodeDedupeKey(root: JSONObject?): OpeningImageDedupeKey? {
        val obj = root ?: return null
        // An unknown type or a blank id or uri gives null, which makes decodeImage discard the
        // whole entry.
        return when (obj.optString("type")) {
            "media" -> obj.optString("id").takeIf { it.isNotBlank() }?.let { OpeningImageDedupeKey.MediaStoreImage(id = it) }
            "uri" -> obj.optString("uri").takeIf { it.isNotBlank() }?.let { OpeningImageDedupeKey.UriKey(uri = it) }
            else -> null
        }
    }

    private fun decodeImage(root: JSONObject?): OpeningSelectedImage? {
        val obj = root ?: return null
        // Each required field returns null early, so a partly written entry is skipped rather than
        // rebuilt.
        val uri = obj.optString("uri").takeIf { it.isNotBlank() } ?: return null
        val source = decodeSource(obj.optJSONObject("source")) ?: return null
        val dedupeKey = decodeDedupeKey(obj.optJSONObject("dedupeKey")) ?: return null
        // A blank or missing id is replaced by stableImageId, computed from the source's class
        // simple name, the dedupe key and the uri.
        return OpeningSelectedImage(
            id = obj.optString("id").takeIf { it.isNotBlank() } ?: stableImageId(source::class.java.simpleName, dedupeKey, uri),
            uri = uri,
            source = source,
            dedupeKey = dedupeKey,
        )
    }

    private companion object {
        const val KEY_OPENING_IMAGE_SELECTION = "opening_image_selection"
    }
}
