/*
 * Thumbnails are keyed by string and evicted once the cap of 48 is passed.
 */
package ai.prileno.keyboard.app.surface

import android.graphics.Bitmap

// Bounded LRU for decoded opening thumbnails.
private const val OPENING_THUMBNAIL_CACHE_CAP = 48

/**
 * Passing true selects access order, so each get moves its entry to the tail and the eldest entry
 * is the least recently used.
 */
internal class OpeningThumbnailCache : LinkedHashMap<String, Bitmap>(
    OPENING_THUMBNAIL_CACHE_CAP,
    0.75f,
    true,
) {
    /**
     * Runs after each put; inserting a 49th entry evicts the eldest.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean =
        size > OPENING_THUMBNAIL_CACHE_CAP
}
