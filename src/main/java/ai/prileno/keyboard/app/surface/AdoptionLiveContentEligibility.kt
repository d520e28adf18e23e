/*
 * Sorts live content into three cases: attributed with an optional identity, not attributed, or
 * expired; the attributed and expired cases carry the handle.
 */
package ai.prileno.keyboard.app.surface

sealed interface AdoptionLiveContentEligibility {
    data class Attributed(
        val content: AdoptionLiveContentHandle,
        val identity: AdoptionLiveContentIdentity? = null,
    ) : AdoptionLiveContentEligibility
    data object NotAttributed : AdoptionLiveContentEligibility
    data class Expired(val content: AdoptionLiveContentHandle) : AdoptionLiveContentEligibility
}
