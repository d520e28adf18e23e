/*
 * Defines a closed set of immutable edit commands, as data classes and singleton objects, that
 * each carry their own parameters and a requiresProjectionEvidence flag, so a when over HostAction
 * can cover every case without an else branch.
 */
package ai.prileno.keyboard.app.typing

internal sealed interface HostAction {
    /**
     * Fixed to true for SetComposingText, SetCompositionSelection, ClearComposition and the three
     * CommitCompositionThen variants, and fixed to false for the other fixed variants; only
     * CommitText, DeleteCodePoints, PerformEditorAction and SendKeyPair let the caller set it,
     * defaulting to false.
     */
    val requiresProjectionEvidence: Boolean

    data class CommitText(
        val text: String,
        override val requiresProjectionEvidence: Boolean = false
    ) : HostAction

    /**
     * The expected suffix travels with the text, and data-class equality compares both strings.
     */
    data class CommitTextIfSuffixMatches(
        val expectedSuffix: String,
        val text: String
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    data class ReplaceSuffixIfMatches(
        val expectedSuffix: String,
        val replacement: String
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    /**
     * Selection defaults to a collapsed cursor after the text: for "abc" both bounds become 3, and
     * passing only selectionStart = 1 gives 1 to 1, since selectionEnd defaults to selectionStart.
     */
    data class SetComposingText(
        val text: String,
        val selectionStart: Int = text.length,
        val selectionEnd: Int = selectionStart
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    data class SetCompositionSelection(
        val start: Int,
        val end: Int
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    data object FinishAbandonedComposition : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    data object ClearComposition : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    data class CommitCompositionThenLiteral(
        val compositionText: String,
        val literalText: String
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    data class CommitCompositionThenReturn(val compositionText: String) : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    data class CommitCompositionThenDeleteBackward(val compositionText: String) : HostAction {
        override val requiresProjectionEvidence: Boolean = true
    }

    /**
     * Holds only a lookbehind bound, 64 by default, and no count of characters to delete.
     */
    data class DeleteBackwardGrapheme(
        val maxLookbehind: Int = 64
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    /**
     * Unlike DeleteBackwardGrapheme, this takes explicit counts on both sides of the cursor.
     */
    data class DeleteCodePoints(
        val before: Int,
        val after: Int,
        override val requiresProjectionEvidence: Boolean = false
    ) : HostAction

    data object ClearAll : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    data object Return : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    data class PerformEditorAction(
        val actionId: Int,
        override val requiresProjectionEvidence: Boolean = false
    ) : HostAction

    data class ReadSurroundingText(
        val beforeLimit: Int,
        val afterLimit: Int
    ) : HostAction {
        override val requiresProjectionEvidence: Boolean = false
    }

    data class SendKeyPair(
        val keyCode: Int,
        override val requiresProjectionEvidence: Boolean = false
    ) : HostAction
}
