/*
 * Holds one punctuation mark withheld from earlier chunks, or null when none is held.
 */
package ai.prileno.keyboard.app

data class GeneratedTextPunctuationStreamState(
    val heldTerminalPunctuation: Char? = null
)
