package ai.prileno.keyboard.core.emoji

/**
 * Logical page mounted by the search keyboard.
 */
enum class EmojiSearchKeyboardPage {
    /**
     * Alphabet is the page a new keyboard state starts on.
     */
    Alphabet,
    Numbers,
    Symbols
}
