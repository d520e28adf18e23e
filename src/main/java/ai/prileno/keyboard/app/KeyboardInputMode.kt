/*
 * Lists the keyboard's input modes; declaration order fixes each constant's ordinal.
 */
package ai.prileno.keyboard.app

enum class KeyboardInputMode {
    Pinyin,
    English,
    Symbols,
    HelpReply,
    Opening,
    Phrases,
    Settings,
    Membership,
    Emoji,
}
