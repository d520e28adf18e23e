/*
 * Selects which shift-tap rule the reducer applies: a direct caps toggle or the standard rule.
 */
package ai.prileno.keyboard.app

enum class KeyboardShiftProfile {
    ChineseDirectCaps,
    Standard,
}
