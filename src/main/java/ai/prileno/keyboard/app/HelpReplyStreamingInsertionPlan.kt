/*
 * Tracks a help reply while it streams into the host editor, as pure state changes with no editor
 * access. start builds the first state. applyDelta runs once per chunk, returns the formatted text
 * to insert and appends that text to committedText. complete reconciles the committed text with
 * the punctuation-formatted final reply. The first candidate id that delivers text is locked in.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.productaction.FinalReconciliation
import ai.prileno.keyboard.app.productaction.FinalReconciliationPlan

internal object HelpReplyStreamingInsertionPlan {
    fun start(
        hostTextBeforeGeneration: String = "",
        punctuationMode: String?,
        productGenerationId: String? = null,
        productHostFenceToken: String? = null,
    ): HelpReplyStreamingInsertionState = HelpReplyStreamingInsertionState(
        hostTextBeforeGeneration = hostTextBeforeGeneration,
        punctuationMode = punctuationMode,
        productGenerationId = productGenerationId,
        productHostFenceToken = productHostFenceToken,
    )

    fun applyDelta(
        state: HelpReplyStreamingInsertionState,
        candidateId: String,
        contentDelta: String,
    ): HelpReplyStreamingDeltaPlan {
        // A blank id or an empty chunk leaves the state unchanged and inserts nothing.
        if (candidateId.isBlank() || contentDelta.isEmpty()) {
            return HelpReplyStreamingDeltaPlan(state = state, textToInsert = "")
        }
        val activeCandidateId = state.candidateId ?: candidateId
        // Once a candidate is locked, deltas from any other candidate are dropped.
        if (activeCandidateId != candidateId) {
            return HelpReplyStreamingDeltaPlan(state = state, textToInsert = "")
        }
        // Leading whitespace is trimmed only while nothing has been emitted or held. For example,
        // a first delta "  Hi" is passed on as "Hi", but a later " there" keeps its space.
        val preparedDelta = if (
            state.committedText.isEmpty() &&
            state.punctuationState.heldTerminalPunctuation == null
        ) {
            contentDelta.trimStart()
        } else {
            contentDelta
        }
        // The formatter's state, including any held terminal punctuation, goes into the new state
        // so the next chunk continues from it.
        val formattedDelta = GeneratedTextPunctuationStreamFormatter.consume(
            state = state.punctuationState,
            text = preparedDelta,
            modeId = state.punctuationMode,
        )
        return HelpReplyStreamingDeltaPlan(
            state = state.copy(
                candidateId = activeCandidateId,
                committedText = state.committedText + formattedDelta.text,
                punctuationState = formattedDelta.state,
            ),
            textToInsert = formattedDelta.text,
        )
    }

    fun complete(
        state: HelpReplyStreamingInsertionState,
        primaryCandidateId: String,
        finalText: String,
    ): HelpReplyStreamingFinalPlan {
        // A null candidate means nothing has streamed yet, so any primary id is accepted; a
        // different locked id gives CandidateMismatch.
        if (state.candidateId != null && state.candidateId != primaryCandidateId) {
            return HelpReplyStreamingFinalPlan(
                state = state,
                status = HelpReplyStreamingFinalStatus.CandidateMismatch,
                reconciliation = FinalReconciliation.Mismatch(
                    FinalReconciliation.MismatchReason.IdentityMismatch,
                ),
                textToInsert = "",
                committedText = state.committedText,
                reconciledFinalText = state.committedText,
            )
        }

        // The final text is formatted in the same mode as the stream, so it can match the streamed
        // output.
        val reconciledFinalText = GeneratedTextPunctuationFormatter.formatFinalText(
            text = finalText,
            modeId = state.punctuationMode,
        )
        val reconciliation = FinalReconciliationPlan.reconcile(
            appliedText = state.committedText,
            finalText = reconciledFinalText,
        )
        // On a mismatch, nothing is inserted and the state is unchanged; the caller gets both
        // texts.
        if (reconciliation is FinalReconciliation.Mismatch) {
            return HelpReplyStreamingFinalPlan(
                state = state,
                status = HelpReplyStreamingFinalStatus.ContentMismatch,
                reconciliation = reconciliation,
                textToInsert = "",
                committedText = state.committedText,
                reconciledFinalText = reconciledFinalText,
            )
        }

        // Only an appended suffix is inserted. For example, committed "Hello" and a reported
        // suffix " world" insert " world" and commit "Hello world".
        val textToInsert = when (reconciliation) {
            is FinalReconciliation.AppendSuffix -> reconciliation.text
            else -> ""
        }
        val committedText = state.committedText + textToInsert
        // If nothing streamed, the primary candidate is recorded here, and the punctuation state
        // is finished.
        return HelpReplyStreamingFinalPlan(
            state = state.copy(
                candidateId = state.candidateId ?: primaryCandidateId,
                committedText = committedText,
                punctuationState = GeneratedTextPunctuationStreamFormatter.finish(state.punctuationState),
            ),
            status = HelpReplyStreamingFinalStatus.Accepted,
            reconciliation = reconciliation,
            textToInsert = textToInsert,
            committedText = committedText,
            reconciledFinalText = reconciledFinalText,
        )
    }
}
