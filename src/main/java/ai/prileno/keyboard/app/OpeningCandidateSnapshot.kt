/*
 * Holds the opening candidates tied to one source token, plus optional request, generation and
 * adoption-resume metadata; only sourceToken, generationId and candidates have no defaults.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ScreenshotOpeningCandidate

data class OpeningCandidateSnapshot(
    val sourceToken: String,
    val requestId: String? = null,
    val generationId: String?,
    val adoptionPresentationCommitted: Boolean = false,
    val adoptionResumeVersion: Int? = null,
    val adoptionResumeId: String? = null,
    val adoptionDocumentIdentityToken: String? = null,
    val candidates: List<ScreenshotOpeningCandidate>,
)
