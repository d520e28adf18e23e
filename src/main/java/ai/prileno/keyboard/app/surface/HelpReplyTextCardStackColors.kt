/*
 * Bundles a dark-mode flag and seven Int colour slots into one immutable value.
 */
package ai.prileno.keyboard.app.surface

internal data class HelpReplyTextCardStackColors(
    val isDark: Boolean,
    val key: Int,
    val keyboardInk: Int,
    val sourceStroke: Int,
    val keyboardStroke: Int,
    val accent: Int,
    val danger: Int,
    val transparent: Int,
)
