package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentLifecycle
import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductFinalReconciliationResult
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.HelpReplyOutcomePayload
import okhttp3.WebSocket

// Nested holder types for prepared help-reply outcomes, product content states, onboarding entries and the
// withdrawn generation authority.
class HelpReplyOverlayController {

    /**
     * As a data class, two previews are equal only when every field matches, including both
     * nullable predecessor fields.
     */
    private data class PreparedHelpReplyProductPreview(
        val lifecycle: ProductContentLifecycle,
        val content: ProductContentReference,
        val lifecycleRevision: Long,
        val candidateId: String,
        val generationId: String,
        val appliedText: String,
        val requiresCommit: Boolean,
        val predecessorContentRevisionId: String?,
        val predecessorSourceUtf16Length: Int?
    )

    private data class PreparedHelpReplyProductFinal(
        val lifecycle: ProductContentLifecycle,
        val result: ProductFinalReconciliationResult,
        val finalContent: ProductContentReference,
        val finalLifecycleRevision: Long,
        val predecessorContentRevisionId: String?,
        val predecessorSourceUtf16Length: Int?,
        val sourceUtf16Length: Int
    )

    private data class PreparedHelpReplyOutcome(
        val session: AuthSession,
        val attemptId: String,
        val payload: HelpReplyOutcomePayload
    )

    /**
     * Only code in this module can construct an entry. As a plain class it compares by identity,
     * so two entries with equal fields stay distinct.
     */
    class PreparedOnboardingHelpReplyEntry internal constructor(
        internal val owner: Any,
        internal val source: OnboardingHelpReplyEntrySource,
        internal val shouldOpenHelpReply: Boolean
    )

    /**
     * The socket may be null, so a withdrawn authority can exist without one.
     */
    private data class WithdrawnHelpReplyGenerationAuthority(
        val socket: WebSocket?
    )
}
