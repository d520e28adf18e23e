/*
 * Wraps an opaque authority object; only this module can construct it.
 */
package ai.prileno.keyboard.app.surface

class OpeningAdoptionInsertLease internal constructor(
    internal val authority: Any,
)
