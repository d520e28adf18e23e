/*
 * Pairs a session tracker with a presentation token; its constructor is public.
 */
package ai.prileno.keyboard.core

data class AdoptionResumedOpeningPresentation(
    val tracker: AdoptionSessionTracker,
    val presentation: AdoptionLifecyclePresentationToken,
)
