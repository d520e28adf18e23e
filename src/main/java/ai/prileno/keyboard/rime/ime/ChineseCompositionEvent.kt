/*
 * Lists the events that ChineseCompositionEngine.handle accepts. Because the interface is sealed,
 * a when over it can be exhaustive, so adding an event forces every such when to handle it.
 */
package ai.prileno.keyboard.rime.ime

/** Events accepted by the composition engine. */
sealed interface ChineseCompositionEvent {
    data class SetInput(val rawInput: String) : ChineseCompositionEvent
    data class SetRawSelection(val rawSelection: RawInputRange) : ChineseCompositionEvent
    data class InputCompositionCode(val value: Char) : ChineseCompositionEvent
    data class InputCompositionText(val value: String) : ChineseCompositionEvent
    /**
     * Events without arguments are data objects, so each has a single instance.
     */
    data object Backspace : ChineseCompositionEvent
    data object Reset : ChineseCompositionEvent
    data object Space : ChineseCompositionEvent
    data object ReturnKey : ChineseCompositionEvent
    data class ChangeCandidatePage(val backward: Boolean) : ChineseCompositionEvent
    /**
     * Selection and load-more identify candidates by ChineseCandidateID rather than by a bare
     * index.
     */
    data class SelectCandidate(val id: ChineseCandidateID) : ChineseCompositionEvent
    data object ExpandCandidates : ChineseCompositionEvent
    data class LoadMoreCandidates(val after: ChineseCandidateID) : ChineseCompositionEvent
}
