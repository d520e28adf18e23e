/*
 * Lists skin tone choices, each with a raw name and an optional modifier code point, where NONE
 * has none. fromRawValue falls back to NONE on unknown names, and tones excludes NONE.
 */
package ai.prileno.keyboard.core.emoji

public enum class EmojiSkinTone(public val rawValue: String, public val modifier: Int?) {
    NONE("none", null),
    LIGHT("light", 127995),
    MEDIUM_LIGHT("mediumLight", 127996),
    MEDIUM("medium", 127997),
    MEDIUM_DARK("mediumDark", 127998),
    DARK("dark", 127999),
    ;

    public companion object {
        public fun fromRawValue(rawValue: String): EmojiSkinTone = entries.firstOrNull { entry ->
            entry.rawValue == rawValue
        } ?: NONE

        public val tones: List<EmojiSkinTone> get() = entries.filterNot { entry ->
            entry == NONE
        }
    }
}
