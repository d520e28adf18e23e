package ai.prileno.keyboard.core.emoji

/** Fields a V2 emoji search can match, with their wire names and panel priorities. */
enum class EmojiSearchMatchFieldV2(
    val wireName: String,
    val panelPriority: Int
) {
    /**
     * Priorities run from 3 down to 0; both inline fields share 0, so priority alone does not
     * order them.
     */
    ALIAS("alias", 3),
    PINYIN_FULL("pinyinFull", 2),
    PINYIN_INITIALS("pinyinInitials", 1),
    INLINE_ALIAS("inlineAlias", 0),
    INLINE_PINYIN("inlinePinyin", 0)
}
