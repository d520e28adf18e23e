/*
 * Pairs a backend environment with an owner scope id that is checked at construction.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.BackendEnvironment

/** Backend environment and validated owner scope of a delivery. */
data class AdoptionDeliveryScope(
    val environment: BackendEnvironment,
    val ownerScopeId: String,
) {
    /**
     * A failed check throws IllegalArgumentException for blank ids, ids over 200 characters, or
     * ids with ISO control characters.
     */
    init {
        require(ownerScopeId.isNotBlank()) { "ownerScopeId must not be blank" }
        require(ownerScopeId.length <= 200) { "ownerScopeId is too long" }
        require(ownerScopeId.none(Char::isISOControl)) { "ownerScopeId contains control characters" }
    }
}
