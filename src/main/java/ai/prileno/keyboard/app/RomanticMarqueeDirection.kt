/*
 * Scroll direction; selects the translation formula in RomanticMarqueeMotion.
 */
package ai.prileno.keyboard.app

internal enum class RomanticMarqueeDirection {
    Leading,
    Trailing,
}
