/*
 * Defines the closed set of commands sent to the Rime engine, covering key input, candidate
 * selection, paging, reset and literal commits. Text-input variants check their characters at
 * construction, so an invalid command cannot be built.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.ChineseCandidateID
import ai.prileno.keyboard.rime.ime.RawInputRange
import ai.prileno.keyboard.rime.ime.T9CompositionCode
import ai.prileno.keyboard.rime.ime.T9CompositionSource

sealed interface RimeEngineCommand {
    /**
     * Carries the source the caller expects, together with the raw input that should replace it.
     */
    data class ReplaceT9Composition(
        val expectedSource: T9CompositionSource,
        val replacementRawInput: String,
    ) : RimeEngineCommand

    data class InputCompositionText(val value: String) : RimeEngineCommand {
        init {
            // Uppercase letters, digits or an empty string make require throw
            // IllegalArgumentException.
            require(value.isNotEmpty() && value.all { it in 'a'..'z' }) {
                "InputCompositionText requires non-empty lowercase ASCII text."
            }
        }
    }

    data class InputCode(val value: Char) : RimeEngineCommand {
        init {
            // Accepts one letter from a to z, or any character that T9CompositionCode.matches
            // allows.
            require(value in 'a'..'z' || T9CompositionCode.matches(value)) {
                "InputCode requires one lowercase pinyin or T9 composition code."
            }
        }
    }

    data object Backspace : RimeEngineCommand

    data object CommitCompositionText : RimeEngineCommand

    data object Space : RimeEngineCommand

    data object ReturnKey : RimeEngineCommand

    data class SelectCandidate(val id: ChineseCandidateID) : RimeEngineCommand

    data class ChangeCandidatePage(val backward: Boolean) : RimeEngineCommand

    data class LoadMoreCandidates(val after: ChineseCandidateID) : RimeEngineCommand

    data object ExpandCandidates : RimeEngineCommand

    data object Reset : RimeEngineCommand

    data class CommitLiteral(val value: String) : RimeEngineCommand

    data class SetCompositionRawSelection(
        val rawSelection: RawInputRange,
    ) : RimeEngineCommand
}
