/*
 * Lazily builds one process-wide emoji catalog from the bundled JSON manifest asset. If the asset
 * is missing or fails to parse, it falls back to EmojiCatalog.make(null). get and preload share
 * the volatile cached field: both build outside the lock and publish under it, so the first
 * catalog installed wins.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiCatalog
import ai.prileno.keyboard.core.emoji.EmojiManifest
import android.content.Context

object AndroidEmojiCatalog {
    const val MANIFEST_ASSET = "emoji-manifest.json"
    @Volatile private var cached: EmojiCatalog? = null

    fun get(context: Context): EmojiCatalog {
        cached?.let { return it }
        val appContext = context.applicationContext
        val built = buildOrNull(appContext) ?: EmojiCatalog.make(null)
        // Don't overwrite a catalog that a now-returning preload() installed in the meantime.
        return synchronized(this) { cached ?: built.also { cached = it } }
    }

    fun preload(context: Context) {
        if (cached != null) return
        // Unlike get, a failed build caches nothing here, so a later get can still try again.
        val built = buildOrNull(context.applicationContext) ?: return
        synchronized(this) { if (cached == null) cached = built }
    }

    private fun buildOrNull(context: Context): EmojiCatalog? {
        val manifest = runCatching {
            context.assets.open(MANIFEST_ASSET).bufferedReader().use { it.readText() }
        }.mapCatching { EmojiManifest.fromJson(it) }.getOrNull() ?: return null
        return EmojiCatalog.make(manifest)
    }
}
