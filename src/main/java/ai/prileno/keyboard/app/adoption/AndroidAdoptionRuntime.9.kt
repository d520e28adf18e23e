package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionSplitPrepareResult
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionStorageFailure
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionMetadataUnavailableReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.AdoptionV2TextNormalization
import java.util.IdentityHashMap

internal class AndroidAdoptionRuntime(
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit,
    private val assertCaptureLane: () -> Unit,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    private var active: Active? = null

    /**
     * Keyed by identity, so a token matches only the same instance, never an equal copy.
     */
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()

    /** Owners of splits whose effects were revoked. */
    private val revokedSplitTerminalOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()

    private companion object

    private data class Active(
        var tracker: AdoptionSessionTracker,
        val taskType: AdoptionTaskType,
        val requestId: String,
        val recordId: String,
        var fingerprintScope: String,
        var interactionStartedAtMs: Long,
        val generationStartedAtMs: Long,
        var lastLegalActivityAtMs: Long = generationStartedAtMs,
        var regenerateReuseCandidate: RegenerateReuseCandidate? = null,
        var insertedText: String? = null,
        var helpGeneration: HelpGeneration? = null,
        var helpPreview: HelpPresentation? = null,
        var helpFinal: HelpPresentation? = null,
        var openingGeneration: OpeningAdoptionGenerationLease? = null,
        var openingFinal: OpeningAdoptionFinalLease? = null,
        var openingPresentation: OpeningAdoptionPresentationLease? = null,
        var openingInsert: OpeningAdoptionInsertLease? = null,
        var openingResumeReference: AdoptionOpeningResumeReference? = null,
    )

    private class HelpGeneration(val owner: Active, val proof: HelpReplyAdoptionGenerationProof?) :
        HelpReplyAdoptionGenerationLease

    private class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    private fun <T> openingInvalidState(): OpeningAdoptionPrepareResult<T> =
        OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.InvalidState)

    private fun <T> openingStorageUnavailable(): OpeningAdoptionPrepareResult<T> =
        OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.StorageFailure)

    private fun isValidCandidateRoster(
        candidates: List<Triple<String, Int, String>>,
    ): Boolean {
        if (candidates.isEmpty()) return false
        if (candidates.any { (id, length, hash) ->
                id.isBlank() || length < 0 || hash.isEmpty()
            }
        ) {
            return false
        }
        // Both ids and lengths must be unique. For example, two candidates that each have length
        // 12 are rejected even when their ids differ.
        return candidates.map { it.first }.distinct().size == candidates.size &&
            candidates.map { it.second }.distinct().size == candidates.size
    }

    /**
     * Used when the input could not be read at all. The final text is empty, and both scope and
     * confidence are None.
     */
    private fun unavailableObservation(): AdoptionContentObservation =
        AdoptionContentObservation(
            finalText = "",
            contentMatch = AdoptionContentMatch.Unobservable,
            readScope = AdoptionInputReadScope.None,
            attributionConfidence = AdoptionAttributionConfidence.None,
        )

    /**
     * Comparing the text with itself under a Windowed scope still gives Unobservable with Low
     * confidence, never Exact, because only a Full scope compares content.
     */
    private fun observationForKnownText(text: String): AdoptionContentObservation =
        compare(
            sourceText = text,
            finalText = text,
            scope = AdoptionInputReadScope.Windowed,
        )

    private fun appendSplitSettlement(
        token: AdoptionSplitSegmentToken,
        item: (Active) -> AdoptionBatchItem,
    ): AdoptionSplitSettlement {
        val state = splitOwners[token.split] ?: return AdoptionSplitSettlement.MetadataUnavailable
        val owner = state.owner
        // An exception thrown while building the item is handled like a failed write. The split is
        // revoked and no settlement is recorded.
        val prepared = runCatching { item(owner) }.getOrNull()
            ?: run {
                revokeSplitEffects(token.split)
                return AdoptionSplitSettlement.MetadataUnavailable
            }
        return if (persistOrAbandon(owner, listOf(prepared))) {
            // Live content is touched only after a successful persist, never for a settlement that
            // was not recorded.
            touchLiveContent(state)
            AdoptionSplitSettlement.Recorded
        } else {
            revokeSplitEffects(token.split)
            AdoptionSplitSettlement.MetadataUnavailable
        }
    }

    private fun revokeSplitEffects(split: AdoptionSplitSendToken) {
        // A split that is not live (unknown or already revoked) returns here, so the first revoked
        // owner kept for it is never overwritten.
        val state = splitOwners.remove(split) ?: return
        // Keep the owner of the revoked split.
        revokedSplitTerminalOwners[split] = state
    }

    private fun appendExactSettlement(current: Active, item: AdoptionBatchItem): Boolean =
        try {
            // The lane check sits inside the try, so a failed check is handled like a failed
            // write: the session is dropped and false is returned.
            assertCaptureLane()
            appendDurably(listOf(item))
            true
        } catch (e: Exception) {
            // Only the session that issued this append is dropped, so a failure here never clears
            // a newer session that replaced it in the meantime.
            if (active === current) active = null
            false
        }

    private fun <T> splitMetadataUnavailable(): AdoptionSplitPrepareResult<T> =
        AdoptionSplitPrepareResult.MetadataUnavailable(HelpReplyAdoptionStorageFailure.Unavailable)

    private fun compare(
        sourceText: String,
        finalText: String,
        scope: AdoptionInputReadScope,
    ): AdoptionContentObservation {
        // Without a Full read, no text is compared. A None scope gives None confidence, and any
        // other partial scope gives Low.
        if (scope != AdoptionInputReadScope.Full) {
            return AdoptionContentObservation(
                finalText = finalText,
                contentMatch = AdoptionContentMatch.Unobservable,
                readScope = scope,
                attributionConfidence =
                    if (scope == AdoptionInputReadScope.None) {
                        AdoptionAttributionConfidence.None
                    } else {
                        AdoptionAttributionConfidence.Low
                    },
                replacedChunkCount = 1,
                replacedChunkCountSaturated = false,
            )
        }
        val source = AdoptionV2TextNormalization.normalize(sourceText)
        val final = AdoptionV2TextNormalization.normalize(finalText)
        val ratio = AdoptionV2TextNormalization.retainedRatioPermille(source, final)
        val match =
            when {
                // Equality is checked before the ratio, so identical normalized text is Exact even
                // when no ratio can be computed.
                source == final -> AdoptionContentMatch.Exact
                ratio == null -> AdoptionContentMatch.Unobservable
                // The ratio is in permille: 500 or more (at least half retained) counts as
                // EditedRetained, so 499 is Replaced.
                ratio >= 500 -> AdoptionContentMatch.EditedRetained
                else -> AdoptionContentMatch.Replaced
            }
        return AdoptionContentObservation(
            finalText = finalText,
            contentMatch = match,
            readScope = scope,
            attributionConfidence =
                if (match == AdoptionContentMatch.Unobservable) {
                    AdoptionAttributionConfidence.Low
                } else {
                    AdoptionAttributionConfidence.High
                },
            retainedRatioPermille = ratio,
            replacedChunkCount = 1,
            replacedChunkCountSaturated = ratio != null,
        )
    }

    /**
     * This clamps at Long.MAX_VALUE instead of wrapping. For example, value = MAX_VALUE - 3 and
     * delta = 5 gives MAX_VALUE.
     */
    private fun saturatedAdd(value: Long, delta: Long): Long =
        if (Long.MAX_VALUE - value < delta) Long.MAX_VALUE else value + delta

}
