/*
 * Holds one emoji with its English and Chinese keywords. The version string is parsed again on
 * every read.
 */
package ai.prileno.keyboard.core.emoji

/**
 * Emoji catalog entry.
 */
data class EmojiEntry(
    val id: String,
    val seq: String,
    val group: String,
    val order: Int,
    val minEmojiVersion: String,
    val skinToneBase: Boolean,
    val name: String,
    val kw: Keywords,
) {
    data class Keywords(
        val en: List<String>,
        val zh: List<String>,
    )

    /**
     * An unparseable string falls back to ZERO.
     */
    val minVersion: EmojiVersion
        get() = EmojiVersion.parse(minEmojiVersion) ?: EmojiVersion.ZERO
}
