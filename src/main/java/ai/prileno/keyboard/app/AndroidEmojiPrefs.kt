package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.emoji.EmojiRecents
import ai.prileno.keyboard.core.emoji.EmojiSkinTone
import android.content.Context

/**
 * The emoji panel's skin tone and recently used emoji, kept in AppPrefs. Recents are stored as a
 * JSON array of emoji ids, most recent first.
 */
object AndroidEmojiPrefs {
    fun loadSkinTone(context: Context): EmojiSkinTone =
        EmojiSkinTone.fromRawValue(AppPrefs.prefs(context).getString(AppPrefs.KEY_EMOJI_SKIN_TONE, null).orEmpty())

    fun saveSkinTone(context: Context, tone: EmojiSkinTone) {
        AppPrefs.prefs(context).edit().putString(AppPrefs.KEY_EMOJI_SKIN_TONE, tone.rawValue).apply()
    }

    fun loadRecents(context: Context): List<String> =
        decodeStringListFromPrefs(AppPrefs.prefs(context).getString(AppPrefs.KEY_EMOJI_RECENTS, null))

    fun recordRecent(context: Context, id: String) {
        val updated = EmojiRecents.updated(loadRecents(context), id)
        AppPrefs.prefs(context).edit().putString(AppPrefs.KEY_EMOJI_RECENTS, encodeStringListForPrefs(updated)).apply()
    }
}
