/*
 * Defines the closed set of strip entries: every entry exposes display text, and each variant adds
 * its own data, so a when over StripContent needs no else branch.
 */
package ai.prileno.keyboard.app.hosttext

import ai.prileno.keyboard.rime.ime.CandidateToken

sealed interface StripContent {
    val text: String

    data class Plain(override val text: String) : StripContent

    data class Pinyin(override val text: String, val token: CandidateToken) : StripContent

    data class Opening(
        override val text: String,
        val index: Int,
        val id: String,
        val styleKey: String? = null,
    ) : StripContent

    /**
     * All three identifiers are nullable, so a HelpReply may carry none of them.
     */
    data class HelpReply(
        override val text: String,
        val attemptId: String?,
        val candidateId: String?,
        val candidateIndex: Int?,
    ) : StripContent
}
