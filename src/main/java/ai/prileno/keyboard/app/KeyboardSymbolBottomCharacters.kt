package ai.prileno.keyboard.app

/**
 * The two character keys that flank space on a number or symbol page.
 */
internal data class KeyboardSymbolBottomCharacters(
    val left: String,
    val right: String,
)
