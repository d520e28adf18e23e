/*
 * Two paste modes, each with a display title; toggled() swaps one for the other, so two calls
 * return the starting mode.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyPasteMode(val title: String) {
    Replace("覆盖"),
    Append("追加");

    fun toggled(): HelpReplyPasteMode =
        when (this) {
            Replace -> Append
            Append -> Replace
        }
}
