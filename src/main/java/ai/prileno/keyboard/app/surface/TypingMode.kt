/*
 * Names the three typing modes a keyboard surface offers.
 */
package ai.prileno.keyboard.app.surface

enum class TypingMode { Pinyin, English, Symbols }
