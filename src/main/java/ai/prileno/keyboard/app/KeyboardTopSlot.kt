/*
 * The two choices for what fills the keyboard's top slot: function bar or candidate strip.
 */
package ai.prileno.keyboard.app

internal enum class KeyboardTopSlot {
    FunctionBar,
    CandidateStrip,
}
