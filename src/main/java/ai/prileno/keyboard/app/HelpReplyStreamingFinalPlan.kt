/*
 * Outcome of completing a stream: its status, the reconciliation, the suffix still to insert, and
 * the committed and formatted final texts.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.productaction.FinalReconciliation

internal data class HelpReplyStreamingFinalPlan(
    val state: HelpReplyStreamingInsertionState,
    val status: HelpReplyStreamingFinalStatus,
    val reconciliation: FinalReconciliation,
    val textToInsert: String,
    val committedText: String,
    val reconciledFinalText: String,
)
