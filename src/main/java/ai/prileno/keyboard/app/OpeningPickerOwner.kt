/*
 * Owner strings stored with picker state, so each store lookup matches its caller.
 */
package ai.prileno.keyboard.app

object OpeningPickerOwner {
    const val Ime = "ime"
    const val MainDebug = "main_debug"
    const val HelpReplyIme = "help_reply_ime"
}
