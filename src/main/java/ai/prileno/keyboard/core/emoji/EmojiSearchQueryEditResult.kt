/*
 * Pairs the edited query with the keyboard state for the next call.
 */
package ai.prileno.keyboard.core.emoji

data class EmojiSearchQueryEditResult(
    val query: String,
    val state: EmojiSearchKeyboardState
)
