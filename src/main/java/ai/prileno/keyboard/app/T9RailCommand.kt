/*
 * A T9 rail tap yields one of these: insert punctuation, or replace raw input of the composition
 * the rail came from.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.ime.T9CompositionSource

internal sealed interface T9RailCommand {
    data class InsertPunctuation(val text: String) : T9RailCommand

    data class ReplaceComposition(
        val expectedSource: T9CompositionSource,
        val replacementRawInput: String,
    ) : T9RailCommand
}
