package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

private const val HELP_REPLY_IMAGE_TILE_SLOT_DP = 50

private const val HELP_REPLY_IMAGE_UPLOAD_LABEL = "上传图片"

// ARGB color of the scrim around the onboarding spotlight.
private const val HELP_REPLY_ONBOARDING_SPOTLIGHT_DIM_COLOR = 0x6B171C24

/**
 * Cap on preset source length, counted in runes rather than characters.
 */
private const val HELP_REPLY_PRESET_SOURCE_MAX_RUNES = 8_000

private const val HELP_REPLY_UNKNOWN_TEMPLATE_CODE = "UNKNOWN_TEMPLATE"

private const val HELP_REPLY_MULTIPLE_PROMPT_NOT_CONFIGURED_CODE = "MULTIPLE_PROMPT_NOT_CONFIGURED"

/**
 * Each wrapper sends one reporter call through settle, so callers never hold the reporter
 * directly.
 */
private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.closeGeneration(
    generation: HelpReplyAdoptionGenerationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { reporter -> reporter.closeGeneration(generation, reason) }
}

private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.settleSingleRevision(
    insert: HelpReplyAdoptionInsertLease,
    resolution: HelpReplyAdoptionInsertResolution
) {
    settle { reporter -> reporter.settleSingleRevision(insert, resolution) }
}

private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.presentationImpressed(
    presentation: HelpReplyAdoptionPresentationLease
) {
    settle { reporter -> reporter.presentationImpressed(presentation) }
}

private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.abortPresentation(
    presentation: HelpReplyAdoptionPresentationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { reporter -> reporter.abortPresentation(presentation, reason) }
}

private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.discardPresentation(
    presentation: HelpReplyAdoptionPresentationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { reporter -> reporter.discardPresentation(presentation, reason) }
}

private fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.settleCandidateInsert(
    insert: HelpReplyAdoptionInsertLease,
    resolution: HelpReplyAdoptionInsertResolution
) {
    settle { reporter -> reporter.settleCandidateInsert(insert, resolution) }
}

/**
 * Both delivery outcomes carry the fence, so it can be read without first checking which outcome
 * arrived.
 */
private fun <Fence : Any, Result> AdoptionLaneDelivery<Fence, Result>.originalFence(): Fence =
    when (this) {
        is AdoptionLaneDelivery.Completed<Fence, Result> -> fence
        is AdoptionLaneDelivery.Unavailable<Fence, Result> -> fence
    }

/**
 * Unavailable always maps to null, but a Completed with a nullable Result can also yield null, so
 * null alone does not mean unavailable.
 */
private fun <Fence : Any, Result> AdoptionLaneDelivery<Fence, Result>.completedResultOrNull(): Result? =
    when (this) {
        is AdoptionLaneDelivery.Completed<Fence, Result> -> result
        is AdoptionLaneDelivery.Unavailable<Fence, Result> -> null
    }
