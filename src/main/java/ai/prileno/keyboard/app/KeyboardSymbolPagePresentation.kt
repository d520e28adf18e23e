/*
 * Immutable bundle of what one symbol page shows: key rows, modifier and bottom-row labels, and
 * the alphabet-return input mode.
 */
package ai.prileno.keyboard.app

internal data class KeyboardSymbolPagePresentation(
    val language: KeyboardSymbolLanguage,
    val page: KeyboardPage,
    val rows: List<List<String>>,
    val modifierLabel: String,
    val bottomCharacters: KeyboardSymbolBottomCharacters,
    val alphabetReturnTitle: String,
    val spaceTitle: String,
    val alphabetReturnMode: KeyboardInputMode,
)
