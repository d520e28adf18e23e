/*
 * A single-value enum, so a `when` over it needs only one branch.
 */
package ai.prileno.keyboard.app

enum class OpeningResultActionPlacement {
    FloatingOverlay,
}
