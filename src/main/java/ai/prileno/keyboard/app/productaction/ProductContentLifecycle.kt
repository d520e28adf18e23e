/*
 * Tracks one generated piece of content from preview revisions to a single final promotion, and
 * keeps a revision counter and the text already applied to the host. advancePreview moves the
 * preview forward. reconcileFinal compares the final text against the applied text through
 * FinalReconciliationPlan. It then either promotes to Final at once or stages an append result,
 * and that result must be handed back to commitAppendedFinal after the suffix is inserted. A
 * repeat reconcileFinal call with identical arguments returns the cached result, while differing
 * arguments after a final or a staged append yield a mismatch.
 */
package ai.prileno.keyboard.app.productaction

import android.os.SystemClock
import java.util.UUID

/**
 * Marker object set as the issuer of every promotion built in this file; it has no content, so
 * only its identity tells it apart.
 */
internal val PRODUCT_PHASE_PROMOTION_ISSUER = Any()

/**
 * The constructor is private, so instances come from preview, which forces the stored content's
 * phase to Preview.
 */
internal class ProductContentLifecycle private constructor(
    content: ProductContentReference,
    private val generationId: String,
    private val candidateId: String,
    private val formatterVersion: String,
    private val hostFenceToken: String,
    appliedText: String,
    private val promotionIdFactory: () -> String,
    private val nowUptimeMs: () -> Long,
) {
    // Holds every argument of a reconcileFinal call; data class equality lets a call that exactly
    // repeats an earlier one be detected and given the cached result.
    private data class FinalSignature(
        val generationId: String,
        val candidateId: String,
        val formatterVersion: String,
        val hostFenceToken: String,
        val finalRevisionId: String,
        val finalText: String,
    )

    companion object {
        /**
         * By default each promotion gets a random UUID string as its id.
         */
        fun preview(
            content: ProductContentReference,
            generationId: String,
            candidateId: String,
            formatterVersion: String,
            hostFenceToken: String,
            appliedText: String,
            promotionIdFactory: () -> String = { UUID.randomUUID().toString() },
            // Falls back to System.nanoTime when SystemClock is unavailable.
            nowUptimeMs: () -> Long = {
                runCatching { SystemClock.uptimeMillis() }
                    .getOrElse { System.nanoTime() / 1_000_000L }
            },
        ): ProductContentLifecycle {
            return ProductContentLifecycle(
                content = content.copy(phase = ProductContentPhase.Preview),
                generationId = generationId,
                candidateId = candidateId,
                formatterVersion = formatterVersion,
                hostFenceToken = hostFenceToken,
                appliedText = appliedText,
                promotionIdFactory = promotionIdFactory,
                nowUptimeMs = nowUptimeMs,
            )
        }
    }

    // At every transition, content's phase field and the phase property are assigned together.
    var content: ProductContentReference = content
        private set
    var phase: ProductContentPhase = ProductContentPhase.Preview
        private set
    // Starts at 1 and grows by one per preview advance and once more at promotion; for example,
    // two advances then a final give 4. addExact throws ArithmeticException instead of wrapping on
    // overflow.
    var productLifecycleRevision: Long = 1L
        private set
    // The text currently shown at the host, which reconcileFinal diffs against; it is replaced on
    // each preview advance and on an appended commit.
    private var appliedText = appliedText
    private var frozen = false
    private var finalResult: ProductFinalReconciliationResult? = null
    private var finalSignature: FinalSignature? = null
    // Both pending fields are non-null only between an AppendSuffix reconciliation and
    // commitAppendedFinal; while they are set, advancePreview fails.
    private var pendingAppendResult: ProductFinalReconciliationResult? = null
    private var pendingAppendSignature: FinalSignature? = null

    // One-way switch: nothing in this class resets frozen to false.
    fun freeze() {
        frozen = true
    }

    fun advancePreview(
        candidateId: String,
        hostFenceToken: String,
        previewRevisionId: String,
        appliedText: String,
    ): ProductContentReference {
        // State problems throw IllegalStateException via check, and argument problems throw
        // IllegalArgumentException via require; either way no field has changed yet.
        check(!frozen) { "content lifecycle is frozen" }
        check(phase == ProductContentPhase.Preview) { "content is already final" }
        check(pendingAppendResult == null) { "final reconciliation is pending" }
        require(candidateId == this.candidateId) { "candidate identity changed" }
        require(hostFenceToken == this.hostFenceToken) { "host fence changed" }
        require(previewRevisionId.isNotBlank()) { "preview revision is blank" }
        require(appliedText.isNotEmpty()) { "preview text is empty" }
        productLifecycleRevision = Math.addExact(productLifecycleRevision, 1L)
        val next = content.copy(
            revisionId = previewRevisionId,
            phase = ProductContentPhase.Preview,
        )
        content = next
        this.appliedText = appliedText
        return next
    }

    fun reconcileFinal(
        generationId: String,
        candidateId: String,
        formatterVersion: String,
        hostFenceToken: String,
        finalRevisionId: String,
        finalText: String,
    ): ProductFinalReconciliationResult {
        val signature = FinalSignature(
            generationId = generationId,
            candidateId = candidateId,
            formatterVersion = formatterVersion,
            hostFenceToken = hostFenceToken,
            finalRevisionId = finalRevisionId,
            finalText = finalText,
        )
        // The replay check runs before the frozen check, so an identical repeat still gets the
        // same result object after freeze; any other signature after finalisation is reported as
        // AlreadyFinal.
        finalSignature?.let { previous ->
            if (previous == signature) return requireNotNull(finalResult)
            return mismatch(FinalReconciliation.MismatchReason.AlreadyFinal)
        }
        // While an append is staged, only an exact repeat gets the staged result; anything else is
        // an identity mismatch.
        pendingAppendSignature?.let { previous ->
            if (previous == signature) return requireNotNull(pendingAppendResult)
            return mismatch(FinalReconciliation.MismatchReason.IdentityMismatch)
        }
        if (frozen) return mismatch(FinalReconciliation.MismatchReason.Frozen)
        // Identity must match the values fixed at construction, and a blank final revision id is
        // rejected here.
        if (
            generationId != this.generationId ||
            candidateId != this.candidateId ||
            formatterVersion != this.formatterVersion ||
            hostFenceToken != this.hostFenceToken ||
            finalRevisionId.isBlank()
        ) {
            return mismatch(FinalReconciliation.MismatchReason.IdentityMismatch)
        }
        // AppendSuffix changes only the staging fields and leaves the phase at Preview; the caller
        // inserts hostInsertionText and then passes this same object to commitAppendedFinal.
        return when (val reconciliation = FinalReconciliationPlan.reconcile(appliedText, finalText)) {
            is FinalReconciliation.AppendSuffix -> ProductFinalReconciliationResult(
                reconciliation = reconciliation,
                promotion = null,
                hostInsertionText = reconciliation.text,
            ).also {
                pendingAppendSignature = signature
                pendingAppendResult = it
            }
            // The host already shows the final text, so promotion happens immediately with nothing
            // to insert.
            FinalReconciliation.AlreadyEquivalent -> {
                // Captured before content is overwritten, so the promotion records the preview
                // revision being replaced.
                val fromRevisionId = content.revisionId
                productLifecycleRevision = Math.addExact(productLifecycleRevision, 1L)
                content = content.copy(
                    revisionId = finalRevisionId,
                    phase = ProductContentPhase.Final,
                )
                phase = ProductContentPhase.Final
                ProductFinalReconciliationResult(
                    reconciliation = reconciliation,
                    promotion = ProductPhasePromotion(
                        promotionId = promotionIdFactory(),
                        contentInstanceId = content.contentId,
                        previewRevisionId = fromRevisionId,
                        finalRevisionId = finalRevisionId,
                        productLifecycleRevision = productLifecycleRevision,
                        occurredAtUptimeMs = nowUptimeMs(),
                        finalSourceText = finalText,
                        issuer = PRODUCT_PHASE_PROMOTION_ISSUER,
                    ),
                    hostInsertionText = null,
                ).also {
                    finalSignature = signature
                    finalResult = it
                }
            }
            is FinalReconciliation.Mismatch -> ProductFinalReconciliationResult(
                reconciliation = reconciliation,
                promotion = null,
                hostInsertionText = null,
            )
        }
    }

    fun commitAppendedFinal(
        pending: ProductFinalReconciliationResult,
    ): ProductAppendedFinalCommit {
        // Uses reference identity, so only the exact object returned by reconcileFinal passes; an
        // equal copy fails.
        check(pendingAppendResult === pending) { "appended final is not the pending transition" }
        val reconciliation = pending.reconciliation
        check(reconciliation is FinalReconciliation.AppendSuffix)
        val signature = requireNotNull(pendingAppendSignature)
        val fromRevisionId = content.revisionId
        productLifecycleRevision = Math.addExact(productLifecycleRevision, 1L)
        content = content.copy(
            revisionId = signature.finalRevisionId,
            phase = ProductContentPhase.Final,
        )
        // From here on appliedText equals the final text.
        appliedText = signature.finalText
        phase = ProductContentPhase.Final
        // With the signature moved from pending to final, a later identical reconcileFinal call
        // returns this AppendSuffix result rather than the commit.
        finalSignature = signature
        finalResult = pending
        pendingAppendSignature = null
        pendingAppendResult = null
        return ProductAppendedFinalCommit(
            content = content,
            promotion = ProductPhasePromotion(
                promotionId = promotionIdFactory(),
                contentInstanceId = content.contentId,
                previewRevisionId = fromRevisionId,
                finalRevisionId = signature.finalRevisionId,
                productLifecycleRevision = productLifecycleRevision,
                occurredAtUptimeMs = nowUptimeMs(),
                finalSourceText = signature.finalText,
                issuer = PRODUCT_PHASE_PROMOTION_ISSUER,
            ),
        )
    }

    // Builds a fresh mismatch result without touching any lifecycle state or cache.
    private fun mismatch(
        reason: FinalReconciliation.MismatchReason,
    ): ProductFinalReconciliationResult {
        return ProductFinalReconciliationResult(
            reconciliation = FinalReconciliation.Mismatch(reason),
            promotion = null,
            hostInsertionText = null,
        )
    }
}
