/*
 * Pairs the text ready to emit now with the state for the next chunk.
 */
package ai.prileno.keyboard.app

data class GeneratedTextPunctuationStreamResult(
    val state: GeneratedTextPunctuationStreamState,
    val text: String
)
