package ai.prileno.keyboard.app.surface

/**
 * Sealed, so implementations must be in this module and package, which keeps when-branches
 * exhaustive.
 */
sealed interface AdoptionLiveContentHandle
