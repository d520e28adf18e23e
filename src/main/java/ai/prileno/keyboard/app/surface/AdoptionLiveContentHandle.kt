package ai.prileno.keyboard.app.surface

/**
 * A marker for the live-content handles the adoption runtime hands out; only it creates them.
 */
interface AdoptionLiveContentHandle
