package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher

private const val OPENING_THUMBNAIL_CACHE_CAPACITY = 48
/**
 * 5 × 60,000 ms = 300,000 ms.
 */
private const val OPENING_PICKER_RETURN_MAX_AGE_MS = 5 * 60_000L
private const val OPENING_RECENT_PHOTO_SELECTION_RENDER_DELAY_MS = 16L
private const val OPENING_ADOPTION_RETRY_NOTICE = "结果暂时不可用，请重试"

/**
 * Both extensions only forward the same-named reporter call through settle.
 */
internal fun AdoptionCaptureDispatcher<OpeningAdoptionReporter>.closeLifecycle(
    binding: OpeningAdoptionLifecycleBinding,
    reason: OpeningAdoptionLifecycleCloseReason,
) {
    settle { closeLifecycle(binding, reason) }
}

internal fun AdoptionCaptureDispatcher<OpeningAdoptionReporter>.settleCandidateInsert(
    insert: OpeningAdoptionInsertLease,
    terminal: OpeningAdoptionInsertTerminal,
) {
    settle { settleCandidateInsert(insert, terminal) }
}
