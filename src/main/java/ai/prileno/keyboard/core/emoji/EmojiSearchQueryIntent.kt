/*
 * Models each input a search-query keyboard can send as one sealed case: two string-carrying
 * cases, space, backspace, a shift carrying a millisecond time, and a page switch.
 */
package ai.prileno.keyboard.core.emoji

sealed interface EmojiSearchQueryIntent {
    data class Literal(val value: String) : EmojiSearchQueryIntent
    data class Letter(val value: String) : EmojiSearchQueryIntent
    data object Space : EmojiSearchQueryIntent
    data object Backspace : EmojiSearchQueryIntent
    data class Shift(val nowMillis: Long) : EmojiSearchQueryIntent
    data class SwitchPage(val page: EmojiSearchKeyboardPage) : EmojiSearchQueryIntent
}
