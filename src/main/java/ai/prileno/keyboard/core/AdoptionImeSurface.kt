/*
 * Lists three IME surfaces as plain constants with no wire string attached.
 */
package ai.prileno.keyboard.core

enum class AdoptionImeSurface {
    HelpReply,
    Opening,
    TextKeyboard
}
