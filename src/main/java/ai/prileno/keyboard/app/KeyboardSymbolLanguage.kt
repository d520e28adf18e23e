/*
 * Picks the Chinese or English rows and labels for the symbol pages.
 */
package ai.prileno.keyboard.app

enum class KeyboardSymbolLanguage {
    Chinese,
    English,
}
