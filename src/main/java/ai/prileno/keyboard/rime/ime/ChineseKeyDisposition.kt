/*
 * Tells the caller whether the engine consumed a key or left it unhandled.
 */
package ai.prileno.keyboard.rime.ime

enum class ChineseKeyDisposition {
    CONSUMED,
    NOT_HANDLED,
}
