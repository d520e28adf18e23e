/*
 * Helpers that store string lists in prefs as JSON arrays, turn dedupe keys into tokens, read
 * MediaStore ids from content URIs, and derive stable image ids by hashing.
 */
package ai.prileno.keyboard.app

import android.net.Uri
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

private const val OPENING_PICKER_RETURN_TTL_MS = 5 * 60 * 1000L

internal fun encodeStringListForPrefs(values: List<String>): String = JSONArray().apply {
    values.forEach { put(it) }
}.toString()

/**
 * Null, blank or malformed input yields an empty list; entries are trimmed and blank ones dropped.
 */
internal fun decodeStringListFromPrefs(raw: String?): List<String> = runCatching {
    val array = raw?.trim()?.takeIf { it.isNotEmpty() }?.let(::JSONArray) ?: return emptyList()
    buildList(array.length()) {
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
        }
    }
}.getOrDefault(emptyList())

internal fun OpeningImageDedupeKey.token(): String = when (this) {
    is OpeningImageDedupeKey.MediaStoreImage -> "media:$id"
    is OpeningImageDedupeKey.UriKey -> "uri:$uri"
}

internal fun mediaStoreIdFromUri(uriString: String): String? = runCatching {
    val uri = Uri.parse(uriString)
    // Only a content URI whose last segment is all digits gives an id, e.g. a last segment of "42"
    // gives "42".
    val lastSegment = uri.lastPathSegment?.takeIf { it.all(Char::isDigit) }
    if (uri.scheme != "content" || lastSegment == null) return@runCatching null
    lastSegment
}.getOrNull()

/**
 * The id is "opening_" plus the first 16 characters of the hash of kind, token and URI.
 */
internal fun stableImageId(sourceKind: String, dedupeKey: OpeningImageDedupeKey, uri: String): String =
    "opening_" + sha256("$sourceKind|${dedupeKey.token()}|$uri").take(16)

