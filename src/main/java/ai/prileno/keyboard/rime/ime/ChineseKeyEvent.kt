/*
 * Lists every key action the Chinese input path can receive as a sealed set, so a `when` over
 * ChineseKeyEvent can be exhaustive without an else branch; data classes carry payloads, while
 * data objects are payload-free singletons.
 */
package ai.prileno.keyboard.rime.ime

sealed interface ChineseKeyEvent {
    data class InputLetter(val value: String) : ChineseKeyEvent
    data object Space : ChineseKeyEvent
    data object CommitCompositionText : ChineseKeyEvent
    data class SelectCandidate(val id: ChineseCandidateID) : ChineseKeyEvent
    data class SetCompositionRawSelection(val rawSelection: RawInputRange) : ChineseKeyEvent
    data class CommitLiteral(val value: String) : ChineseKeyEvent
    data object Backspace : ChineseKeyEvent
    data object ReturnKey : ChineseKeyEvent
    data object Reset : ChineseKeyEvent
    /**
     * Pairs the replacement raw input with the T9 source it is expected to replace.
     */
    data class ReplaceT9Composition(
        val expectedSource: T9CompositionSource,
        val replacementRawInput: String,
    ) : ChineseKeyEvent
    data object ExpandCandidates : ChineseKeyEvent
    data class LoadMoreCandidates(val after: ChineseCandidateID) : ChineseKeyEvent
    data class ChangeCandidatePage(val backward: Boolean) : ChineseKeyEvent
}
