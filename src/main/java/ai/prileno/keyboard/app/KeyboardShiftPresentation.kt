/*
 * Sets how shift is shown; both Once and Locked mean uppercase letters.
 */
package ai.prileno.keyboard.app

enum class KeyboardShiftPresentation {
    Off,
    Once,
    Locked,
    ;

    val usesUppercase: Boolean get() = this != Off
}
