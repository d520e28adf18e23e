/*
 * Declares two move directions, Up and Down, as an enum.
 */
package ai.prileno.keyboard.app

enum class PhraseLibraryMoveDirection {
    Up,
    Down,
}
