/*
 * Lists every typing command as one sealed interface, so a `when` over InputCommand can be
 * exhaustive without an else branch. Each variant is a data class or data object, so two commands
 * with equal fields compare equal.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.surface.StableSurfaceState
import ai.prileno.keyboard.rime.ime.ChineseCandidateID
import ai.prileno.keyboard.rime.ime.RawInputRange
import ai.prileno.keyboard.rime.ime.T9CompositionSource

internal sealed interface InputCommand {
    data class TypeText(val text: String) : InputCommand
    data class SetCompositionRawSelection(val selection: RawInputRange) : InputCommand
    /**
     * Pairs the replacement raw text with the T9CompositionSource that is expected at that point.
     */
    data class ReplaceComposition(
        val expectedSource: T9CompositionSource,
        val replacementRaw: String,
    ) : InputCommand
    data object Backspace : InputCommand
    data object Space : InputCommand
    data object ReturnKey : InputCommand
    data class SelectCandidate(val id: ChineseCandidateID) : InputCommand
    data class ChangeCandidatePage(val backward: Boolean) : InputCommand
    data object CommitComposition : InputCommand
    data object DiscardComposition : InputCommand
    data class CommitLiteral(val text: String) : InputCommand
    /**
     * Carries both the expected surface state and the target state. When compositionExit is
     * omitted, it is CompositionExit.Commit.
     */
    data class SetSurface(
        val expectedSurface: StableSurfaceState,
        val state: StableSurfaceState,
        val compositionExit: CompositionExit = CompositionExit.Commit,
    ) : InputCommand
    data class HostOnly(
        val action: HostAction,
        val expectedSurface: StableSurfaceState,
    ) : InputCommand
    data object ExpandCandidates : InputCommand
    data class LoadMoreCandidates(val after: ChineseCandidateID) : InputCommand
}
