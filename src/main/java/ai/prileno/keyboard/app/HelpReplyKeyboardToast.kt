/*
 * Pairs a toast message with its info or error style.
 */
package ai.prileno.keyboard.app

data class HelpReplyKeyboardToast(
    val message: String,
    val style: HelpReplyToastStyle,
)
